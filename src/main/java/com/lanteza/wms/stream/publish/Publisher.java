/*
 * Publishes to one MediaStream of an application instance. publish creates the stream and
 * registers it under its name in the instance's stream map. write appends packets and tracks the
 * highest timecode. unpublish takes the map entry back out, and close drops the stream reference.
 * write uses the stream field directly, so it must run after publish and before close.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

public class Publisher
{
	private final IApplicationInstance appInstance;
	private volatile MediaStream stream=null;
	private volatile long maxTimecode=0;

	private Publisher(IApplicationInstance appInstance)
	{
		this.appInstance=appInstance;
	}

	public static Publisher createInstance(IVHost vhost,String appName,String appInstanceName)
	{
		IApplicationInstance appInstance=vhost.getAppInstance(appName, appInstanceName);
		return appInstance == null ? null : createInstance(appInstance);
	}

	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		return new Publisher(appInstance);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void publish(String streamName)
	{
		stream=new MediaStream(streamName);
		appInstance.getStreams().put(streamName, stream);
	}

	public void unpublish()
	{
		MediaStream stream=this.stream;
		if (stream != null)
			appInstance.getStreams().remove(stream.getName(), stream);
	}

	public void close()
	{
		stream=null;
	}

	public MediaStream getStream()
	{
		return stream;
	}

	// The highest timecode written so far
	public long getMaxTimecode()
	{
		return maxTimecode;
	}

	// Writes one packet; data packets go out as direct messages of the stream
	public void write(MediaStream.Packet packet)
	{
		if (packet.type == MediaStream.DATA)
			stream.sendDirectMessage(packet);
		else
			stream.addPacket(packet);
		// Data packets count too, and the value never decreases. A later item that starts at a
		// lower timecode leaves it unchanged.
		maxTimecode=Math.max(maxTimecode, packet.timecode);
	}
}
