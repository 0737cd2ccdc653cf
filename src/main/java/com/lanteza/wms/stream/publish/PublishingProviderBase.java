package com.lanteza.wms.stream.publish;

import com.lanteza.wms.stream.MediaStream;

// What the file and live providers share: the item's place in the stream's timeline and its settings
abstract class PublishingProviderBase implements IPublishingProvider
{
	private final Publisher publisher;
	protected final String name;
	private final long frameDuration;
	private final long offset;
	private long duration=-1;
	private boolean sendOnMetadata=false;
	protected long realTimeStartTime=0;

	PublishingProviderBase(Publisher publisher,long frameDuration,long offset,String name)
	{
		this.publisher=publisher;
		this.frameDuration=frameDuration;
		this.offset=offset;
		this.name=name;
	}

	public void setDuration(long ms)
	{
		duration=ms;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata=sendOnMetadata;
	}

	public void setRealTimeStartTime(long time)
	{
		realTimeStartTime=time;
	}

	// Writes a packet at the given position of the item; false when the position reaches the duration and the item ends
	protected boolean write(MediaStream.Packet packet,long position)
	{
		if (duration >= 0 && position >= duration)
			return false;
		if (packet.type != MediaStream.DATA || sendOnMetadata)
			publisher.write(new MediaStream.Packet(packet.type, offset+frameDuration+position, packet.data, packet.keyFrame));
		return true;
	}
}
