/*
 * JUnit tests that drive Stream over an application instance whose content folder holds
 * sample.flv. createStream sets short polling, 20x file speed, no repeat and unpublish on end. It
 * also records each item's start and stop into a concurrent list, because events are added while
 * the test thread reads them. Most tests wait until the stream's publisher is null, the sign that
 * the list has ended, and then check the events and the timecodes of the output packets.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamTest
{
	/**
	 * JUnit makes a fresh test object for each test method, so every test gets its own instance
	 * and its own stream map.
	 */
	private final ApplicationInstance appInstance=new ApplicationInstance("live", "", new File("content"));
	private final List<String> events=new CopyOnWriteArrayList<String>();

	private Stream createStream(String name)
	{
		Stream stream=Stream.createInstance(appInstance, name);
		// With 5 ms polling and 20x speed the 2-second file plays in about a tenth of a second.
		// Unpublish on end is what makes getPublisher() turn null.
		stream.setPollingInterval(5);
		stream.setVODSpeed(20);
		stream.setRepeat(false);
		stream.setUnpublishOnEnd(true);
		stream.addListener(new IStreamActionNotify()
		{
			public void onPlaylistItemStart(Stream stream,PlaylistItem item)
			{
				events.add("start "+item.getIndex());
			}

			public void onPlaylistItemStop(Stream stream,PlaylistItem item)
			{
				events.add("stop "+item.getIndex());
			}
		});
		return stream;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Fails the test after 5 seconds instead of looping forever.
		long end=System.currentTimeMillis()+5000;
		while(!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(5);
		}
	}

	private static List<Long> timecodes(MediaStream stream)
	{
		List<Long> timecodes=new ArrayList<Long>();
		for(MediaStream.Packet packet : stream.getPackets(0))
			timecodes.add(packet.timecode);
		return timecodes;
	}

	@Test
	void createInstanceFindsTheAppInstanceAndPublishes()
	{
		appInstance.getStreamProperties().setProperty("", "20");
		// Gives the instance only for the app name and instance name it was built with, and null
		// for any other, so createInstance returns null.
		IVHost vhost=(app,instance) -> app.equals("live") && instance.equals("") ? appInstance : null;
		Stream stream=Stream.createInstance(vhost, "live", "s");
		assertEquals(20, stream.getPollingInterval());
		assertSame(stream.getPublisher().getStream(), appInstance.getStreams().get("s"));
		assertNull(Stream.createInstance(vhost, "vod", "s"));
		assertNull(Stream.createInstance(vhost, "live", "other", "s"));
	}

	@Test
	void playsTwoFilesInARowAndUnpublishesAtTheEnd() throws Exception
	{
		Stream stream=createStream("s");
		stream.setTimeOffsetBetweenItems(40);
		MediaStream out=stream.getPublisher().getStream();
		stream.play("sample.flv", 0, -1, false);
		stream.play("sample.flv", 0, -1, false);
		waitFor(() -> stream.getPublisher() == null);
		assertEquals(List.of("start 0", "stop 0", "start 1", "stop 1"), events);
		assertNull(appInstance.getStreams().get("s"));
		List<MediaStream.Packet> packets=out.getPackets(0);
		// Both items are the same file, so the packets split into equal halves. 2090 is the last
		// timecode of the first half.
		int half=packets.size()/2;
		assertEquals(2090, packets.get(half-1).timecode);
		for(int i=0;i<half;i++)
		{
			// Data packets are left out because sendOnMetadata is false by default.
			assertNotEquals(MediaStream.DATA, packets.get(i).type);
			// The second copy is shifted by the first copy's end plus the 40 ms gap. Example: a
			// packet at 0 reappears at 2130.
			assertEquals(packets.get(i).timecode+2090+40, packets.get(half+i).timecode);
			assertEquals(packets.get(i).data.length, packets.get(half+i).data.length);
		}
	}

	@Test
	void startAndLengthCutTheItemAndAMissingFileMovesOn() throws Exception
	{
		Stream stream=createStream("s");
		MediaStream out=stream.getPublisher().getStream();
		// Times are in seconds by default: start 1 s into the file and play 1 s.
		stream.play("sample.flv", 1, 1, false);
		// The missing file still starts and stops, then the list moves on.
		stream.play("missing.flv", 0, -1, false);
		stream.play("sample.flv", 1, 1, false);
		waitFor(() -> stream.getPublisher() == null);
		assertEquals(List.of("start 0", "stop 0", "start 1", "stop 1", "start 2", "stop 2"), events);
		assertEquals(MediaStream.VIDEO, out.getPackets(0).get(0).type);
		List<Long> timecodes=timecodes(out);
		assertEquals(0, timecodes.get(0));
		// With two equal cut items, the middle packet is the second item's first packet. It sits
		// at 985, where the first item ended, because the missing file wrote nothing.
		assertEquals(985, timecodes.get(timecodes.size()/2));
		assertEquals(985+985, timecodes.get(timecodes.size()-1));

		Stream millis=createStream("t");
		millis.setTimesInMilliseconds(true);
		out=millis.getPublisher().getStream();
		// In milliseconds only tags from 1100 up to 1200 pass, giving positions 0 and 49.
		millis.play("sample.flv", 1100, 100, false);
		waitFor(() -> millis.getPublisher() == null);
		assertEquals(List.of(0L, 49L), timecodes(out));
	}

	@Test
	void sendOnMetadataSendsTheDataPackets() throws Exception
	{
		Stream stream=createStream("s");
		stream.setSendOnMetadata(true);
		MediaStream out=stream.getPublisher().getStream();
		stream.play("sample.flv", 0, 1, false);
		waitFor(() -> stream.getPublisher() == null);
		assertEquals(1, out.getPackets(0).stream().filter(p -> p.type == MediaStream.DATA).count());
	}

	@Test
	void liveItemRepublishesAnotherStreamFromItsPreviousKeyFrame() throws Exception
	{
		Stream camera=createStream("camera");
		// The camera repeats at double speed, so it keeps publishing while the live item reads it.
		camera.setVODSpeed(2);
		camera.setRepeat(true);
		MediaStream source=camera.getPublisher().getStream();
		camera.play("sample.flv", 0, -1, false);
		waitFor(() -> timecodes(source).contains(1100L));

		Stream stream=createStream("s");
		stream.setStartLiveOnPreviousKeyFrame(true);
		MediaStream out=stream.getPublisher().getStream();
		// A start of -2 makes a live item. Its length of 1 s keeps every position below 1000, and
		// it begins on an earlier key frame rebased to 0.
		stream.play("camera", -2, 1, false);
		waitFor(() -> stream.getPublisher() == null);
		camera.closeAndWait();
		List<MediaStream.Packet> packets=out.getPackets(0);
		assertTrue(packets.get(0).keyFrame);
		assertEquals(0, packets.get(0).timecode);
		assertTrue(packets.get(packets.size()-1).timecode < 1000);
		assertTrue(packets.size() > 20);
	}

	@Test
	void missingLiveStreamMovesOnOrWaits() throws Exception
	{
		Stream stream=createStream("s");
		stream.play("sample.flv", 0, 1, false);
		// By default a live item whose stream nobody publishes ends, and the list moves on.
		stream.play("nobody", -2, -1, false);
		stream.play("sample.flv", 0, 1, false);
		waitFor(() -> stream.getPublisher() == null);
		assertEquals(List.of("start 0", "stop 0", "start 1", "stop 1", "start 2", "stop 2"), events);

		Stream waiting=createStream("w");
		// With this off, the live item waits, so the current item is still 0 after 50 ms.
		waiting.setMoveToNextIfLiveStreamMissing(false);
		waiting.play("nobody", -2, -1, false);
		waiting.play("sample.flv", 0, 1, false);
		waitFor(() -> waiting.getCurrentItem() != null);
		Thread.sleep(50);
		assertEquals(0, waiting.getCurrentItem().getIndex());
		waiting.closeAndWait();
	}

	@Test
	void editingRefusesTheCurrentItemAndRenumbers() throws Exception
	{
		Stream stream=createStream("s");
		stream.setMoveToNextIfLiveStreamMissing(false);
		stream.play("nobody", -2, -1, false);
		waitFor(() -> stream.getCurrentItem() != null);
		// The list becomes a, b, nobody. Adding after an unknown name is refused. Index 2 and the
		// name "nobody" both point at the playing item, so removing them is refused. Removing "a"
		// renumbers b to 0 and the current item to 1.
		assertTrue(stream.addToPlaylist(0, "a", 0, -1));
		assertTrue(stream.addToPlaylist("a", "b", 0, -1));
		assertFalse(stream.addToPlaylist("x", "c", 0, -1));
		assertFalse(stream.removeFromPlaylist(2));
		assertFalse(stream.removeFromPlaylist("nobody"));
		assertTrue(stream.removeFromPlaylist("a"));
		List<String> playlist=new ArrayList<String>();
		for(PlaylistItem item : stream.getPlaylist())
			playlist.add(item.getName()+" "+item.getIndex());
		assertEquals(List.of("b 0", "nobody 1"), playlist);
		assertEquals(1, stream.getCurrentItem().getIndex());
		// Passing true replaces the whole list with the new item, which then starts playing.
		stream.play("c", -2, -1, true);
		assertEquals("c", stream.getPlaylist().get(0).getName());
		assertEquals(1, stream.getPlaylist().size());
		waitFor(() -> stream.getCurrentItem() != null && stream.getCurrentItem().getName().equals("c"));
		stream.closeAndWait();
	}

	@Test
	void nextPreviousAndPlayIndexChooseTheItem() throws Exception
	{
		Stream stream=createStream("s");
		stream.setMoveToNextIfLiveStreamMissing(false);
		stream.play("x", -2, -1, false);
		stream.play("y", -2, -1, false);
		stream.play("z", -2, -1, false);
		waitFor(() -> stream.getCurrentItem() != null);
		// Starting from 0 of three items: next gives 1, next(2) wraps to 0, previous wraps to 2,
		// previous(2) gives 0, and play(1) gives 1.
		int[] expected={1, 0, 2, 0, 1};
		for(int i=0;i<expected.length;i++)
		{
			if (i == 0)
				stream.next();
			else if (i == 1)
				stream.next(2);
			else if (i == 2)
				stream.previous();
			else if (i == 3)
				stream.previous(2);
			else
				stream.play(1);
			int index=expected[i];
			waitFor(() -> stream.getCurrentItem().getIndex() == index);
		}
		stream.closeAndWait();
	}

	@Test
	void repeatStartsTheListAgain() throws Exception
	{
		Stream stream=createStream("s");
		stream.setRepeat(true);
		stream.play("sample.flv", 0, 1, false);
		waitFor(() -> events.size() >= 3);
		assertEquals(List.of("start 0", "stop 0", "start 0"), events.subList(0, 3));
		stream.closeAndWait();
	}

	@Test
	void closeStopsAndUnpublishes() throws Exception
	{
		Stream stream=createStream("s");
		// At real-time speed the file is still playing when closeAndWait runs.
		stream.setVODSpeed(1);
		stream.play("sample.flv", 0, -1, false);
		stream.closeAndWait();
		assertNull(appInstance.getStreams().get("s"));
		assertNull(stream.getPublisher());
		// A closed stream refuses new items and keeps an empty list.
		assertFalse(stream.play("sample.flv", 0, -1, false));
		assertTrue(stream.getPlaylist().isEmpty());
		assertFalse(stream.addToPlaylist("sample.flv", "b", 0, -1));

		Stream other=createStream("t");
		other.play("sample.flv", 0, -1, false);
		// close returns without waiting, so the map entry is removed later, hence the wait.
		other.close();
		waitFor(() -> !appInstance.getStreams().containsKey("t"));
	}

	@Test
	void factoryMakesLiveOrFileProvidersAndConvertsSeekAndDuration()
	{
		Stream stream=Stream.createInstance(appInstance, "s");
		Publisher publisher=stream.getPublisher();
		PublishingProviderFactory factory=new PublishingProviderFactory();
		// A start of -2 gives a live provider even for a file name.
		assertTrue(factory.createProvider(stream, new PlaylistItem("sample.flv", -2, -1, 0), publisher, 0, 0, 0) instanceof PublishingProviderLive);
		// The item starts now, so almost nothing is due on the first call.
		assertTrue(factory.createProvider(stream, new PlaylistItem("sample.flv", 0, -1, 0), publisher, System.currentTimeMillis(), 0, 0).play(publisher));
		int paced=timecodes(publisher.getStream()).size();
		assertTrue(paced < 5);
		// With a start time of 0 every tag is due, so play runs until the 1 s length ends it and
		// returns false. The 10 and 500 add to each position, so the first tag lands at 510.
		assertFalse(factory.createProvider(stream, new PlaylistItem("sample.flv", 1, 1, 0), publisher, 0, 10, 500).play(publisher));
		stream.setTimesInMilliseconds(true);
		assertFalse(factory.createProvider(stream, new PlaylistItem("sample.flv", 1100, 100, 0), publisher, 0, 10, 2000).play(publisher));
		List<Long> timecodes=timecodes(publisher.getStream());
		assertEquals(510, timecodes.get(paced));
		// The last two packets come from the millisecond item, so size-3 is the one-second item's
		// last packet.
		assertEquals(510+985, timecodes.get(timecodes.size()-3));
		assertEquals(List.of(2010L, 2059L), timecodes.subList(timecodes.size()-2, timecodes.size()));
	}

	@Test
	void playlistFileThatIsMissingOrMalformedGivesFalse(@TempDir Path folder) throws Exception
	{
		Stream stream=createStream("s");
		// A single string is read as a playlist file; a missing file or malformed XML gives false.
		assertFalse(stream.play(folder.resolve("missing.xml").toString()));
		Files.writeString(folder.resolve("bad.xml"), "<playlist");
		assertFalse(stream.play(folder.resolve("bad.xml").toString()));
	}
}
