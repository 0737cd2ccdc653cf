/*
 * Opens the FLV file in the content folder on the first play call and skips its header. Each call
 * then works out how many milliseconds of the item are due, from the wall clock since the item's
 * start time multiplied by the speed. It writes every tag whose timecode minus the seek point is
 * due. The first tag that is not yet due is held in pending for the next call. play returns false
 * at the end of the file, when the duration is reached, or on any IOException, which includes a
 * missing file or a bad signature.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.stream.MediaStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

// Plays a recorded FLV file of the instance's content folder, paced by the wall clock
class PublishingProviderMediaReader extends PublishingProviderBase
{
	private double speed=1.0;
	private long seek=0;
	private DataInputStream in=null;
	private boolean opened=false;
	private MediaStream.Packet pending=null;

	PublishingProviderMediaReader(Publisher publisher,long offset,String name)
	{
		this(publisher, 0, offset, name);
	}

	PublishingProviderMediaReader(Publisher publisher,long frameDuration,long offset,String name)
	{
		super(publisher, frameDuration, offset, name);
	}

	public void setSpeed(double speed)
	{
		this.speed=speed;
	}

	public void seek(long ms)
	{
		seek=ms;
	}

	public boolean play(Publisher publisher)
	{
		try
		{
			if (in == null)
			{
				// The file was already opened and then closed or failed, so it is not opened
				// again.
				if (opened)
					return false;
				opened=true;
				in=new DataInputStream(new BufferedInputStream(new FileInputStream(new File(publisher.getAppInstance().getContentFolder(), name))));
				if (in.read() != 'F' || in.read() != 'L' || in.read() != 'V')
					throw new IOException("not an FLV file: "+name);
				// Skips the version and flags bytes. Then the 4-byte header size minus the 9 bytes
				// already read is skipped, plus the 4-byte size of the non-existent previous tag.
				in.skipNBytes(2);
				in.skipNBytes(in.readInt()-9+4);
			}
			// Example: 100 ms after the start at speed 20, tags up to 2000 ms past the seek point
			// are due.
			double due=(System.currentTimeMillis()-realTimeStartTime)*speed;
			while(true)
			{
				if (pending == null)
					pending=readTag();
				if (pending == null)
					return false;
				long position=pending.timecode-seek;
				// The tag stays pending, and returning true asks to be called again later.
				if (position > due)
					return true;
				// Tags before the seek point are read and dropped without being written.
				if (position >= 0 && !write(pending, position))
					return false;
				pending=null;
			}
		}
		catch(IOException e)
		{
			return false;
		}
	}

	// One FLV tag, or null at the end of the file
	private MediaStream.Packet readTag() throws IOException
	{
		int type=in.read();
		if (type < 0)
			return null;
		int size=readInt24();
		// An FLV timestamp is 24 low bits followed by one extended byte that holds the upper 8
		// bits.
		long timecode=readInt24() | ((long)in.readUnsignedByte() << 24);
		// Skips the 3-byte stream ID; the later skip drops the 4-byte previous-tag size.
		in.skipNBytes(3);
		byte[] data=new byte[size];
		in.readFully(data);
		in.skipNBytes(4);
		// Keeps the low five bits, the tag type, and drops the filter and reserved bits.
		type&=0x1f;
		// A video tag is a key frame when the frame type in the high nibble of its first byte is
		// 1.
		return new MediaStream.Packet(type, timecode, data, type == MediaStream.VIDEO && size > 0 && (data[0] >> 4) == 1);
	}

	private int readInt24() throws IOException
	{
		return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
	}

	public void close()
	{
		try
		{
			if (in != null)
				in.close();
		}
		catch(IOException e)
		{
		}
		in=null;
	}
}
