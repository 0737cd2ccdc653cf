// Stand-in for the media server's published stream. It keeps the packets written to it, so that a
// player or a live item can read them, and a queue of direct messages that
// processSendDirectMessages() delivers into the stream.
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.List;

public class MediaStream
{
	// Packet types, as FLV tag types
	public static final int AUDIO=8;
	public static final int VIDEO=9;
	public static final int DATA=18;

	public static class Packet
	{
		public final int type;
		public final long timecode;
		public final byte[] data;
		public final boolean keyFrame;

		public Packet(int type,long timecode,byte[] data,boolean keyFrame)
		{
			this.type=type;
			this.timecode=timecode;
			this.data=data;
			this.keyFrame=keyFrame;
		}
	}

	private final String name;
	private final List<Packet> packets=new ArrayList<Packet>();
	private final List<Packet> directMessages=new ArrayList<Packet>();

	public MediaStream(String name)
	{
		this.name=name;
	}

	public String getName()
	{
		return name;
	}

	public synchronized void addPacket(Packet packet)
	{
		packets.add(packet);
	}

	public synchronized void sendDirectMessage(Packet packet)
	{
		directMessages.add(packet);
	}

	public synchronized void processSendDirectMessages()
	{
		packets.addAll(directMessages);
		directMessages.clear();
	}

	// The packets from index 'from' on
	public synchronized List<Packet> getPackets(int from)
	{
		return new ArrayList<Packet>(packets.subList(from, packets.size()));
	}
}
