package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	// Publishes what is due; false when the item has ended or cannot play
	boolean play(Publisher publisher);

	void close();

	void seek(long ms);

	void setDuration(long ms);

	// The wall-clock ms at which the item starts
	void setRealTimeStartTime(long time);

	void setSendOnMetadata(boolean sendOnMetadata);
}
