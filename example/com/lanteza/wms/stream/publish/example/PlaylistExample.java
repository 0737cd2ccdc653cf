/*
 * Builds an application instance on the content folder, starts the "camera" stream on sample.flv,
 * and fills the "playlist" stream with one item per argument. A listener prints each item's start
 * and stop with the publisher's highest timecode so far. The main thread polls every 50 ms until
 * the playlist stream has no publisher, then closes the camera and reports the packets the
 * playlist stream published.
 */
package com.lanteza.wms.stream.publish.example;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.IStreamActionNotify;
import com.lanteza.wms.stream.publish.PlaylistItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stream.publish.Stream;

import java.io.File;
import java.util.List;

// Does the media server's part: an application instance on content/, a live stream "camera" that
// loops the sample file, and a stream "playlist" that plays the items given as name[:start[:length]]
public class PlaylistExample
{
	public static void main(String[] args) throws Exception
	{
		ApplicationInstance appInstance=new ApplicationInstance("live", "_definst_", new File("content"));
		Stream camera=Stream.createInstance(appInstance, "camera");
		camera.play("sample.flv", 0, -1, true);

		Stream stream=Stream.createInstance(appInstance, "playlist");
		Publisher publisher=stream.getPublisher();
		// Keep the output stream now: once the playlist ends its publisher is gone, and the
		// packets can no longer be reached through it.
		MediaStream mediaStream=publisher.getStream();
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream,PlaylistItem item)
			{
				System.out.println("start "+item.getIndex()+" "+item.getName()+" at "+publisher.getMaxTimecode());
			}

			public void onPlaylistItemStop(Stream stream,PlaylistItem item)
			{
				System.out.println("stop  "+item.getIndex()+" "+item.getName()+" at "+publisher.getMaxTimecode());
			}
		});
		stream.setRepeat(false);
		// Without repeat and with unpublish on end, getPublisher() becomes null after the last
		// item, which is what ends the wait loop below.
		stream.setUnpublishOnEnd(true);
		for(String arg : args)
		{
			String[] parts=arg.split(":");
			// A missing start gives 0 and a missing length gives -1, the whole item. The false
			// appends the item to the list. A part that is not a number throws
			// NumberFormatException and stops main.
			stream.play(parts[0], parts.length > 1 ? Integer.parseInt(parts[1]) : 0, parts.length > 2 ? Integer.parseInt(parts[2]) : -1, false);
		}

		while(stream.getPublisher() != null)
			Thread.sleep(50);
		camera.closeAndWait();
		List<MediaStream.Packet> packets=mediaStream.getPackets(0);
		System.out.println(packets.size()+" packets published, last timecode "+(packets.isEmpty() ? 0 : packets.get(packets.size()-1).timecode));
	}
}
