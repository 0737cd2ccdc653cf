// Stand-in for the media server's logging: it hands on to SLF4J.
package com.lanteza.wms.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSLoggerFactory
{
	public static Logger getLogger(Class<?> c)
	{
		return LoggerFactory.getLogger(c);
	}
}
