// Stand-in for the media server's application instance: its stream properties, its content folder
// and the streams published in it.
package com.lanteza.wms.application;

import com.lanteza.wms.stream.MediaStream;

import java.io.File;
import java.util.Map;

public interface IApplicationInstance
{
	WMSProperties getStreamProperties();

	String getContextStr();

	// The folder that holds the recorded files
	File getContentFolder();

	// The streams published in this instance, by name
	Map<String,MediaStream> getStreams();
}
