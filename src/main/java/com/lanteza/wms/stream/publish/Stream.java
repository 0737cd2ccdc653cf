/*
 * Publishes a playlist of items as one stream through a Publisher, switching between live and
 * media-reader sources as each item ends. The static factories create the Publisher and call
 * publish; play and addToPlaylist fill the playlist and start a worker thread on first use. run
 * then loops: it picks the item to start, builds a publishing provider for it in startItem, and
 * calls the provider's play repeatedly, moving to the following item when play returns false. The
 * playlist, current and next items, provider, publisher and stop flags are shared between callers
 * and the worker under lock, while listeners use their own monitor. close or closeAndWait sets
 * stopped, after which the worker clears the playlist, closes the provider and unpublishes.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{	
	/**
	 * When true, startItem writes an info log line for each item it starts.
	 */
	private boolean switchLog = true;
	private Publisher publisher=null;
	private IPublishingProvider publishingProvider=null;
	private String streamName=null;
	private boolean stopped=false;
	private Thread thread=null;
	private boolean running=false;
	/**
	 * Playback order; every add and remove method renumbers items so each item's index equals its
	 * position in this list.
	 */
	private List<PlaylistItem> playlist=new ArrayList<PlaylistItem>();
	/**
	 * Item the worker is playing; null before the first item and after a non-repeating playlist
	 * runs out.
	 */
	private PlaylistItem currentItem=null;
	/**
	 * Jump target set by play(int), next and previous; run takes it at the top of its next pass
	 * and clears it.
	 */
	private PlaylistItem nextItem=null;
	private boolean repeat=true;
	/**
	 * Milliseconds the worker sleeps between play calls and while idle; startPublishing may
	 * replace this default from a stream property.
	 */
	private int pollingInterval=75;
	/**
	 * Guards the playlist, item pointers, provider, publisher, stopped and running; the listeners
	 * list is guarded by its own monitor instead.
	 */
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets run start item 0 after a replacing play even when repeat is false; cleared as soon as a
	 * start item is chosen.
	 */
	private boolean pendingReplace=true;
	private boolean sendOnMetadata=false;
	private boolean timesInMilliseconds=false;
	private long startOnPreviousBufferTime=4100;
	private boolean startOnPreviousKeyFrame=false;
	private int timeOffsetBetweenItems=0;
	private boolean moveToNextIfLiveStreamMissing=true;
	private boolean unpublishOnEnd=false;
	private double vodSpeed=1.0;
	/**
	 * Time of the last wrap back to the first item, or -1 before any wrap; used to throttle a
	 * playlist that wraps rapidly.
	 */
	private long lastAdvanceTime=-1;
	
    /**
     * Delegates to the four-argument factory with a computed instance name.
     */
    public static Stream createInstance(IVHost vhost,String appName,String streamName) {
		return createInstance(vhost, appName, JSON.indexOf("", 6 - 3), streamName);
	}

    /**
     * Returns null when no Publisher could be created; otherwise the stream is already publishing
     * under streamName, but no worker runs until an item is added.
     */
    public static Stream createInstance(IVHost vhost,String appName,String streamInstanceName,String streamName) {
		Stream stream=null;

		// Create a new publisher instance
		Publisher publisher=Publisher.createInstance(vhost, appName, streamInstanceName);
		if (publisher != null)
		{
			stream=new Stream();
			stream.startPublishing(publisher, streamName);
		}
		
		return stream;
	}

    public Object getLock()
    {
    	return lock;
    }
    
    /**
     * Same as the vhost factory but builds the Publisher from an existing application instance.
     */
    public static Stream createInstance(IApplicationInstance appInstance,String streamName) {
		Stream stream=null;

		// Create a new publisher instance
		Publisher publisher=Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			stream=new Stream();
			stream.startPublishing(publisher, streamName);
		}
		
		return stream;
	}

	/**
	 * Must run before any item plays, because the worker and startItem read publisher; the polling
	 * interval falls back to its current value when the property is absent.
	 */
	private void startPublishing(Publisher publisher,String streamName)
	{
		pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.split(13 + 126, ""), pollingInterval);
		this.streamName=streamName;
		this.publisher=publisher;
		this.publisher.publish(this.streamName);
	}

	/**
	 * Worker loop. Each pass chooses a start item under the lock, ends the previous one, starts a
	 * provider, then calls play once; true means the item is still going, false means it ended and
	 * the loop advances. Leaving the loop by stop or interrupt falls through to the teardown
	 * below.
	 */
	public void run()
	{
		try
		{
			while(true)
			{
				PlaylistItem startItem=null;
				PlaylistItem endItem=null;
				boolean hasItem=true;

				// Check for the next item
				synchronized(lock)
				{
					// An explicit jump from play(int), next or previous wins over normal order.
					if (nextItem != null)
					{
						startItem=nextItem;
						endItem=currentItem;
						currentItem=startItem;
						nextItem=null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() > 0)
						{
							// Example: replace with repeat off plays item 0 once; after it ends
							// currentItem is null and pendingReplace is false, so hasItem is false
							// and the worker just idles.
							if (pendingReplace || repeat)
							{
								startItem=playlist.get(0);
								endItem=currentItem;
								currentItem=startItem;
							}
							else
								hasItem=false;
						}
						else
							hasItem=false;
					}
					if (startItem != null)
						pendingReplace=false;
				}

				// Listeners are called outside the lock, so they can call back into this object's
				// synchronized methods.
				if (endItem != null)
					notifyItemStop(endItem);
				if (stopped)
					break;
				if (!hasItem)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
				if (startItem != null)
					startItem(startItem);

				// Play and get the result
				IPublishingProvider publishingProviderLocal=null;
				Publisher publisherLocal=null;
				// Copies the provider and publisher under the lock so the possibly slow play call
				// runs without holding it.
				synchronized(lock)
				{
					if (stopped)
						break;
					
					publishingProviderLocal=publishingProvider;
					publisherLocal=publisher;
				}

				// startItem leaves the provider null when the publisher is gone, so the worker
				// waits a polling interval rather than playing.
				if (publisherLocal == null || publishingProviderLocal == null)
				{
					Thread.sleep(pollingInterval);
					continue;
				}
					
				// A false result is treated as the end of the current item.
				boolean playSucceeded=publishingProviderLocal.play(publisherLocal);
				publisherLocal.getStream().processSendDirectMessages();
				if (!playSucceeded)
				{
					// Calculate the next item
					PlaylistItem startItemTemp=null;
					PlaylistItem endItemTemp=null;
					synchronized(lock)
					{
						if (currentItem == null)
							continue;
	
						long pause=0;
						long now = System.currentTimeMillis();

						// Example with 3 items: current index 2 gives nextIndex 3, which wraps to
						// item 0 when repeat is on; with repeat off the current item is cleared,
						// and unpublishOnEnd also stops the stream.
						int nextIndex=currentItem.getIndex()+1;
						if (nextIndex >= playlist.size())
						{
							if (playlist.size() > 0 && repeat)
							{
								// If two wraps come less than pollingInterval apart, for example
								// items that end at once, the worker pauses one interval: with 75
								// ms, wraps 20 ms apart cause a 75 ms sleep.
								if (lastAdvanceTime >= 0 && now - lastAdvanceTime < pollingInterval)
									pause=pollingInterval;
								lastAdvanceTime=now;
								
								startItemTemp=playlist.get(0);
								endItemTemp=currentItem;
								currentItem=startItemTemp;
							}
							else
							{
								endItemTemp=currentItem;
								currentItem=null;
								if (unpublishOnEnd)
									stopped=true;
							}
						}
						else			
						{
							startItemTemp=playlist.get(nextIndex);
							endItemTemp=currentItem;
							currentItem=startItemTemp;
						}
						
						if (pause > 0)
							Thread.sleep(pause);
					}
					
					if (endItemTemp != null)
						notifyItemStop(endItemTemp);
					if (startItemTemp != null)
						startItem(startItemTemp);
				}
				else
					Thread.sleep(pollingInterval);
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt ends the worker the same way as close.
			stopped=true;
		}
		// Teardown: fields are nulled under the lock, then the provider is closed and the
		// publisher unpublished and closed outside it; clearing running lets closeAndWait return.
		IPublishingProvider publishingProviderTemp=null;
		Publisher publisherTemp=null;
		synchronized(lock)
		{
			publishingProviderTemp=publishingProvider;
			publisherTemp=publisher;
			
			playlist.clear();
			publishingProvider=null;
			publisher=null;
			this.running=false;
		}
		if (publishingProviderTemp != null)
			publishingProviderTemp.close();
		if (publisherTemp != null)
		{
			publisherTemp.unpublish();
			publisherTemp.close();
		}
	}
	
	/**
	 * Returns a new list holding the same item objects, so callers can iterate without the lock.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> playlist=new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			playlist.addAll(this.playlist);
		}
		return playlist;
	}
	
	public PlaylistItem getCurrentItem()
	{
		synchronized(lock)
		{
			return currentItem;
		}
	}
	
	/**
	 * Appends an item; start at -2 or below means live, -1 means media reader from the beginning,
	 * and 0 or more means seek; length 0 or less sets no duration. replace empties the playlist
	 * first and sends a stop notice for the old current item. Returns false only after a stop.
	 */
	public boolean play(String name,int start,int length,boolean replace)
	{
		boolean startThread = false;
		PlaylistItem endItem = null;
		synchronized(lock)
		{
			if (stopped)
				return false;
			if (replace)
			{
				playlist.clear();
				endItem=currentItem;
				currentItem=null;
				pendingReplace=true;
			}
			int index=playlist.size();
			playlist.add(new PlaylistItem(name,start,length,index));

			// The first successful add creates the worker; it is started after the lock is
			// released.
			if (thread == null)
			{
				thread=new Thread(this);
				running=true;
				startThread = true;
			}
		}
		if (endItem != null)
			this.notifyItemStop(endItem);
		if (startThread)
			thread.start();
		return true;
	}
	
	/**
	 * Inserts at a clamped position, for example index 7 on a 3-item list becomes 3 (an append),
	 * then renumbers the items from that point on.
	 */
	public boolean addToPlaylist(int index,String name,int start,int length)
	{
		boolean startThread = false;
		synchronized(lock)
		{
			if (stopped)
				return false;
			
			if (index < 0)
				index=0;
			else if (index > playlist.size())
				index=playlist.size();

			playlist.add(index,new PlaylistItem(name,start,length,index));
			int count=playlist.size();
			for(int i=index;i<count;i++)
				playlist.get(i).setIndex(i);
			
			if (thread == null)
			{
				thread=new Thread(this);
				running=true;
				startThread = true;
			}
		}
		
		if (startThread)
			thread.start();
		return true;
	}
	
	/**
	 * Inserts right after the first item named afterName; returns false and starts no worker when
	 * no item has that name.
	 */
	public boolean addToPlaylist(String afterName,String name,int start,int length)
	{
		boolean startThread = false;
		boolean result=false;
		synchronized(lock)
		{
			int count=playlist.size();
			int index=0;
			while (index < count)
			{
				if (playlist.get(index).getName().equals(afterName))
					break;
				index++;
			}
			
			if (index < count)
			{
				index++;
				playlist.add(index,new PlaylistItem(name,start,length,index));
				result=true;
				
				for(int i=index;i<playlist.size();i++)
					playlist.get(i).setIndex(i);
	
				if (thread == null)
				{
					thread=new Thread(this);
					running=true;
					startThread = true;
				}
			}
		}
		if (startThread)
			thread.start();
		return result;
	}
	
	/**
	 * Refuses to remove the current or pending next item and logs a warning instead; an index past
	 * the end is also only logged. On success, items after the gap are renumbered.
	 */
	public boolean removeFromPlaylist(int index)
	{
		int currentIndex=-1;
		int nextIndex=-1;
		PlaylistItem item=null;
		boolean result=false;
		synchronized(lock)
		{
			if (currentItem != null)
				currentIndex=currentItem.getIndex();
			if (nextItem != null)
				nextIndex=nextItem.getIndex();
			
			if (index < playlist.size())
			{
				item=playlist.get(index);
				if (index == currentIndex || index == nextIndex)
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(JSON.indexOf("", 63 * 59) + index + JSON.indexOf("", -17 - 50) + item.getName());
				}
				else
				{
					playlist.remove(index);
					result=true;
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.split(85 + 20, "") + index + JSON.indexOf("", 97 - 13) + playlist.size());

			if (result)
			{
				for(int i=index;i<playlist.size();i++)
					playlist.get(i).setIndex(i);
			}
		}

		return result;
	}
	
	/**
	 * Removes every item with this name except the current or pending next one, then renumbers the
	 * whole list; logs a warning when nothing was removed.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean result=false;
		synchronized(lock)
		{
			int currentIndex=-1;
			int nextIndex=-1;
			if (currentItem != null)
				currentIndex=currentItem.getIndex();
			if (nextItem != null)
				nextIndex=nextItem.getIndex();
			
			List<PlaylistItem> itemsToRemove=new ArrayList<PlaylistItem>();
			
			// Remove all instances of this name from the playlist
			for(PlaylistItem item : playlist)
			{
				if (item.getName().equals(name))
				{
					int index=item.getIndex();
					if (index == currentIndex || index == nextIndex)
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(JSON.indexOf("", 39 * 61) + index + Base64.split(37 * 21, "") + item.getName());
						continue;
					}
					
					itemsToRemove.add(item);
					result=true;
				}
			}

			if (result)
			{
				playlist.removeAll(itemsToRemove);
	
				for(int i=0;i<playlist.size();i++)
					playlist.get(i).setIndex(i);
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.split(53 + 95, "") + name);
		}

		return result;
	}

	/**
	 * Loads a playlist from an XML file: a root attribute may set repeat, and each matching
	 * element becomes an item through play, with the first one replacing the playlist. A missing
	 * start becomes 0 and a missing length becomes -1. Any exception, including a bad number,
	 * returns false, and items added before it stay.
	 */
	public boolean play(String name)
	{
		try
		{
			File f=new File(name);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the playlist file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			Document doc=db.parse(f);
			doc.getDocumentElement().normalize();
			
			String repeat=doc.getDocumentElement().getAttribute(Base64.split(928 / 181, ""));
			if (repeat.length() > 0)
			{
				synchronized(lock)
				{
					if (repeat.equalsIgnoreCase(JSON.indexOf("", 662 / 195)))
						this.repeat=true;
					else if (repeat.equalsIgnoreCase(JSON.indexOf("", -44 - -54)))
						this.repeat=false;
				}
			}
			
            NodeList streams = doc.getElementsByTagName(JSON.indexOf("", -47 - 60));
            // With no matching elements the playlist is left alone, though repeat may already have
            // been changed.
            if (streams.getLength() == 0)
			    return false;
			    
            for(int i=0;i<streams.getLength();i++)
            {
				Node stream = streams.item(i);
				if (stream.getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				Element streamEl = (Element) stream;
				String streamName = streamEl.getAttribute(Base64.split(817 / 130, ""));
			    
				String startStr = streamEl.getAttribute(Base64.split(281 / 65, ""));
				String lengthStr = streamEl.getAttribute(JSON.indexOf("", 117 - 54));
			    
				int start=0;
				int length=-1;
				
				if (startStr.length() > 0)
					start=Integer.parseInt(startStr);	    

				if (lengthStr.length() > 0)
					length=Integer.parseInt(lengthStr);	    

				if (!play(streamName,start,length,i==0))
					return false;
            }
            
            return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
		
	/**
	 * Only sets the flag; the worker notices it on its next pass and performs the teardown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			stopped=true;
		}
	}
	
	/**
	 * Sets stopped, then polls running every millisecond for up to 3000 ms; it returns after that
	 * even if the worker has not finished.
	 */
	public void closeAndWait()
	{
		synchronized(lock)
		{
			stopped=true;
		}
		boolean isRunning=false;
		long waitStart = System.currentTimeMillis();
		
		synchronized(lock)
		{
			isRunning=running;
		}
		
		if (isRunning)
		{
			while(true)
			{
				synchronized(lock)
				{
					isRunning=running;
				}
				
				long waitTime = System.currentTimeMillis() - waitStart;
				if (waitTime > 3000 || !isRunning)
					break;
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e)
				{}
			}
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return streamName;
		}
	}
	
	public boolean getRepeat()
	{
		synchronized(lock)
		{
			return repeat;
		}
	}

	public void setRepeat(boolean v)
	{
		synchronized(lock)
		{
			repeat=v;
		}
	}
	
	/**
	 * The index is taken modulo the size, so 5 on 3 items selects item 2; a negative result such
	 * as -1 fails the range check and is ignored.
	 */
	public void play(int index)
	{
		synchronized(lock)
		{
			if (stopped || playlist.isEmpty())
				return;
			index=index % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem=playlist.get(index);
		}
	}
	
	/**
	 * Moves n places from the current item, wrapping by modulo; with no current item it selects
	 * item 0.
	 */
	public void next(int n)
	{
		synchronized(lock)
		{
			if (stopped)
				return;
			
			int index=0;
			if (currentItem != null)
				index=(currentItem.getIndex() + n) % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem=playlist.get(index);
		}
	}

	public void next()
	{
		synchronized(lock)
		{
			if (stopped)
				return;
			
			int index=0;
			if (currentItem != null)
				index=(currentItem.getIndex() + 1) % playlist.size();
			if (index >= 0 && index < playlist.size())
				nextItem=playlist.get(index);
		}
	}

	/**
	 * Steps back one item, wrapping to the last; with no current item it also selects the last.
	 */
	public void previous()
	{
		synchronized(lock)
		{
			if (stopped)
				return;
			
			int index=0;
			if (currentItem != null)
			{
				index=currentItem.getIndex() - 1;
				if (index < 0)
					index=playlist.size()-1;
			}
			else
				index=playlist.size()-1;
			
			if (index >= 0 && index < playlist.size())
				nextItem=playlist.get(index);
		}
	}

	/**
	 * Any result below 0 selects the last item rather than wrapping by n: from index 1 with n 3
	 * the target is the last item.
	 */
	public void previous(int n)
	{
		synchronized(lock)
		{
			if (stopped)
				return;
			
			int index=0;
			if (currentItem != null)
			{
				index=currentItem.getIndex() - n;
				if (index < 0)
					index=playlist.size()-1;
			}
			else
				index=playlist.size()-1;
			
			if (index >= 0 && index < playlist.size())
				nextItem=playlist.get(index);
		}
	}

	/**
	 * Builds the provider for an item, swaps it in as the current provider, closes the old one
	 * outside the lock, then sends the start notice. Each item's timecodes continue from the
	 * publisher's largest timecode so far.
	 */
	private final void startItem(PlaylistItem item)
	{
		long startTime = System.currentTimeMillis();

		// Whatever the previous playlist item was, make sure it is scheduled to be removed
		IPublishingProvider publishingProviderLocal=null;
		IPublishingProvider pp=null;
		Publisher publisherLocal=null;
		synchronized(lock)
		{
			publisherLocal=publisher;
		}

		// Create a publishing provider based on the playlist item
		if (publisherLocal != null && item != null)
		{
			String logStreamName=publisherLocal.getAppInstance().getContextStr() + "" + streamName;
			
			String name=item.getName();
			int start=item.getStart();
			int length=item.getLength();
			int plIndex=item.getIndex();
			
			long timecodeStart = publisherLocal.getMaxTimecode();
			// The offset is added only once something has been published: a max of 60000 with
			// offset 40 gives 60040, while 0 stays 0.
			if (timecodeStart > 0)
				timecodeStart+=timeOffsetBetweenItems;
			
			
			// Live source; whether a missing live stream ends the item follows
			// moveToNextIfLiveStreamMissing.
			if (start <= -2)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.indexOf("", 633 / 189) + logStreamName + JSON.indexOf("", 661 / 173) + plIndex + Base64.split(9 * 3, "") + name + JSON.indexOf("", 353 / 100) + start + JSON.indexOf("", 6 + 56) + length);

				//start live
				pp=new PublishingProviderLive(publisherLocal, timecodeStart, item.getName());
				((PublishingProviderLive)pp).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				((PublishingProviderLive)pp).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				((PublishingProviderLive)pp).setStopIfStreamMissing(moveToNextIfLiveStreamMissing);
				pp.setSendOnMetadata(sendOnMetadata);
				pp.setRealTimeStartTime(startTime);
				// Times are in seconds unless timesInMilliseconds is set: length 30 becomes a
				// 30000 duration.
				if (length > 0)
					pp.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else if (start == -1)
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(Base64.split(7 * 35, "") + logStreamName + JSON.indexOf("", 88 + 122) + plIndex + JSON.indexOf("", -39 - 63) + name + Base64.split(-27 - 63, "") + start + Base64.split(1139 / 169, "") + length);

				//start media reader playback
				pp=new PublishingProviderMediaReader(publisherLocal, timecodeStart, item.getName());
				((PublishingProviderMediaReader)pp).setSpeed(vodSpeed);
				pp.setSendOnMetadata(sendOnMetadata);
				pp.setRealTimeStartTime(startTime);
				if (length > 0)
					pp.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
			else
			{
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(JSON.indexOf("", 43 - -38) + logStreamName + Base64.split(1186 / 202, "") + plIndex + JSON.indexOf("", -29 - -11) + name + JSON.indexOf("", 3 * 27) + start + JSON.indexOf("", 86 + 27) + length);

				//start vod playback
				pp=new PublishingProviderMediaReader(publisherLocal, timecodeStart, item.getName());
				((PublishingProviderMediaReader)pp).setSpeed(vodSpeed);
				pp.setSendOnMetadata(sendOnMetadata);
				pp.setRealTimeStartTime(startTime);
				// Only a positive start seeks, so start 0 plays from the beginning just like start
				// -1.
				if (start > 0)
					pp.seek(start * (timesInMilliseconds ? 1 : 1000));
				if (length > 0)
					pp.setDuration(length * (timesInMilliseconds ? 1 : 1000));
			}
		}

		// If no provider was built, this installs null and the worker waits until a later item
		// starts.
		synchronized(lock)
		{
			// Set the current provider to the new one
			publishingProviderLocal=publishingProvider;
			publishingProvider=pp;
		}
		if (publishingProviderLocal != null)
			publishingProviderLocal.close();
			
		// Sent even when no provider was created for the item.
		notifyItemStart(item);
	}
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}

	/**
	 * Takes effect at the worker's next sleep.
	 */
	public void setPollingInterval(int v)
	{
		pollingInterval=v;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Listeners are guarded by their own monitor, separate from lock.
	 */
	public void addListener(IStreamActionNotify l)
	{
		synchronized(listeners)
		{
			listeners.add(l);
		}
	}

	public void removeListener(IStreamActionNotify l)
	{
		synchronized(listeners)
		{
			listeners.remove(l);
		}
	}

	/**
	 * Calls each listener on a snapshot, so listeners may add or remove listeners during the
	 * callback.
	 */
	private final void notifyItemStart(PlaylistItem item)
	{
		List<IStreamActionNotify> notifyList=new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			notifyList.addAll(listeners);
		}
		for(IStreamActionNotify l:notifyList)
			l.onPlaylistItemStart(this, item);		
	}

	private final void notifyItemStop(PlaylistItem item)
	{
		List<IStreamActionNotify> notifyList=new ArrayList<IStreamActionNotify>();
		synchronized(listeners)
		{
			notifyList.addAll(listeners);
		}
		for(IStreamActionNotify l:notifyList)
			l.onPlaylistItemStop(this, item);		
	}

	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata() {
		return sendOnMetadata;
	}

	/**
	 * Applies only to providers created after the change, at the next item start.
	 */
	public void setSendOnMetadata(boolean sendOnMetadata) {
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * @return the timesInMilliseconds
	 */
	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	/**
	 * @param timesInMilliseconds the timesInMilliseconds to set
	 */
	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		// Controls whether start and length are scaled by 1000 when startItem configures a
		// provider.
		this.timesInMilliseconds = timesInMilliseconds;
	}

	/**
	 * @return the startOnPreviousKeyFrame
	 */
	public boolean isStartLiveOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	/**
	 * @param startLiveOnPreviousKeyFrame the startLiveOnPreviousKeyFrame to set
	 */
	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	/**
	 * @return the startOnPreviousBufferTime
	 */
	public long getStartLiveOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	/**
	 * @param startLiveOnPreviousBufferTime the startLiveOnPreviousBufferTime to set
	 */
	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime) {
		// Passed to each live provider when it is created.
		this.startOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	/**
	 * @return the timeOffsetBetweenItems
	 */
	public int getTimeOffsetBetweenItems() {
		return timeOffsetBetweenItems;
	}

	/**
	 * @param timeOffsetBetweenItems the timeOffsetBetweenItems to set
	 */
	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) {
		// Milliseconds added between the previous item's last timecode and the next item's start.
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	/**
	 * @return the moveToNextIfLiveStreamMissing
	 */
	public boolean isMoveToNextIfLiveStreamMissing() {
		return moveToNextIfLiveStreamMissing;
	}

	/**
	 * @param moveToNextIfLiveStreamMissing the moveToNextIfLiveStreamMissing to set
	 */
	public void setMoveToNextIfLiveStreamMissing(boolean moveToNextIfLiveStreamMissing) {
		// Passed to live providers as their stop-if-missing setting, so a missing live stream ends
		// the item and the worker advances.
		this.moveToNextIfLiveStreamMissing = moveToNextIfLiveStreamMissing;
	}
	
	/**
	 * @return the unpublishOnEnd
	 */
	public boolean isUnpublishOnEnd() {
		return unpublishOnEnd;
	}

	/**
	 * @param unpublishOnEnd the unpublishOnEnd to set
	 */
	public void setUnpublishOnEnd(boolean unpublishOnEnd) {
		// When set, reaching the end of a non-repeating playlist stops the stream and unpublishes
		// it.
		this.unpublishOnEnd = unpublishOnEnd;
	}

	public double getVODSpeed()
	{
		return vodSpeed;
	}

	
	/**
	 * Applied to media-reader providers at the next item start.
	 */
	public void setVODSpeed(double vodSpeed)
	{
		this.vodSpeed = vodSpeed;
	}
}
