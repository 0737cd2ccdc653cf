/*
 * Each play call looks the named stream up in the instance's map. When the stream is new to this
 * provider, play picks where to start. It then writes every packet from that index on, with
 * positions measured from the first packet the provider ever wrote, and advances the index so that
 * the next call resumes after it.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.stream.MediaStream;

import java.util.List;

// Republishes a stream published in the same application instance
class PublishingProviderLive extends PublishingProviderBase
{
	private long startOnPreviousBufferTime=0;
	private boolean startOnPreviousKeyFrame=false;
	private boolean stopIfStreamMissing=true;
	private MediaStream source=null;
	private int next=0;
	private long firstTimecode=-1;

	PublishingProviderLive(Publisher publisher,long offset,String name)
	{
		this(publisher, 0, offset, name);
	}

	PublishingProviderLive(Publisher publisher,long frameDuration,long offset,String name)
	{
		super(publisher, frameDuration, offset, name);
	}

	public void setStartOnPreviousBufferTime(long ms)
	{
		startOnPreviousBufferTime=ms;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame=startOnPreviousKeyFrame;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing=stopIfStreamMissing;
	}

	// A live stream has no seek
	public void seek(long ms)
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStream stream=publisher.getAppInstance().getStreams().get(name);
		if (stream == null)
			return !stopIfStreamMissing;
		if (stream != source)
		{
			// Start at the live edge, or on the newest key frame within the buffer time
			source=stream;
			List<MediaStream.Packet> packets=stream.getPackets(0);
			next=packets.size();
			// Walks back from the newest packet while it stays within the buffer time, stopping at
			// the first key frame. Example: packets at 0 (key frame), 500 and 1100 with a buffer
			// of 1000 stop at 0, since 1100-0 exceeds 1000. No key frame is reached, so next stays
			// at the live edge.
			for(int i=next-1;startOnPreviousKeyFrame && i >= 0 && packets.get(next-1).timecode-packets.get(i).timecode <= startOnPreviousBufferTime;i--)
			{
				if (packets.get(i).keyFrame)
				{
					next=i;
					break;
				}
			}
		}
		for(MediaStream.Packet packet : stream.getPackets(next))
		{
			// Set only once, so it is not reset when the source stream is replaced.
			if (firstTimecode < 0)
				firstTimecode=packet.timecode;
			// When the duration is reached the packet is not counted, and the item ends.
			if (!write(packet, packet.timecode-firstTimecode))
				return false;
			next++;
		}
		return true;
	}

	public void close()
	{
		source=null;
	}
}
