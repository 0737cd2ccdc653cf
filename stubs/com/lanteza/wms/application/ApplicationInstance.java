// Stand-in for the media server's application instance.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStream;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationInstance implements IApplicationInstance
{
	private final String appName;
	private final String name;
	private final File contentFolder;
	private final WMSProperties streamProperties=new WMSProperties();
	private final Map<String,MediaStream> streams=new ConcurrentHashMap<String,MediaStream>();

	public ApplicationInstance(String appName,String name,File contentFolder)
	{
		this.appName=appName;
		this.name=name;
		this.contentFolder=contentFolder;
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public String getContextStr()
	{
		return appName+"/"+name+"/";
	}

	public File getContentFolder()
	{
		return contentFolder;
	}

	public Map<String,MediaStream> getStreams()
	{
		return streams;
	}
}
