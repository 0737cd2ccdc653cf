// Stand-in for the media server's property list.
package com.lanteza.wms.application;

import java.util.Properties;

public class WMSProperties extends Properties
{
	public int getPropertyInt(String key,int defaultValue)
	{
		String value=getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}
}
