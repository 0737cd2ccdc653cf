/*
 * Builds a publishing provider for one playlist item by choosing a live-source provider or a
 * file-reading provider from the item's start value. Each kind gets its own setup from the
 * stream's settings, then settings common to both are applied. Item times are multiplied by 1000
 * unless the stream reports times in milliseconds.
 */
package com.lanteza.wms.stream.publish;

class PublishingProviderFactory
{
    final IPublishingProvider createProvider(Stream stream, PlaylistItem playlistItem, Publisher publisher, long wallclockRef, long frameDuration, long offset)
    {
        int start = playlistItem.getStart();
        // A start of -2 or less selects a live stream, anything else a file
        IPublishingProvider provider = start <= -2 ? createLiveProvider(stream, publisher, frameDuration, offset, playlistItem.getName())
                                                   : createFileProvider(stream, start, publisher, frameDuration, offset, playlistItem.getName());
        // Runs after either branch, so both provider kinds get the metadata flag, the real-time
        // start and any duration.
        applyCommonSettings(provider, stream, wallclockRef, playlistItem.getLength());
        return provider;
    }

    private IPublishingProvider createLiveProvider(Stream stream, Publisher publisher, long frameDuration, long offset, String streamName)
    {
        PublishingProviderLive liveProvider = new PublishingProviderLive(publisher, frameDuration, offset, streamName);
        applyLiveSettings(liveProvider, stream);
        return liveProvider;
    }

    private IPublishingProvider createFileProvider(Stream stream, int start, Publisher publisher, long frameDuration, long offset, String streamName)
    {
        PublishingProviderMediaReader fileProvider = new PublishingProviderMediaReader(publisher, frameDuration, offset, streamName);
        fileProvider.setSpeed(stream.getVODSpeed());
        // Only a positive start seeks, so 0 and -1 play from the beginning; for example, a start
        // of 5 with non-millisecond times seeks to 5000.
        if (start > 0)
            fileProvider.seek((long) start * (stream.isTimesInMilliseconds() ? 1 : 1000));
        return fileProvider;
    }

    public static class Exception extends RuntimeException
    {
    }

    private void applyLiveSettings(PublishingProviderLive liveProvider, Stream stream)
    {
        // If any setter throws this factory's exception, the remaining live settings are skipped
        // and the provider is still returned.
        try
        {
            liveProvider.setStartOnPreviousBufferTime(stream.getStartLiveOnPreviousBufferTime());
            liveProvider.setStartOnPreviousKeyFrame(stream.isStartLiveOnPreviousKeyFrame());
            liveProvider.setStopIfStreamMissing(stream.isMoveToNextIfLiveStreamMissing());
        }
        catch (PublishingProviderFactory.Exception e)
        {
        }
    }

    private void applyCommonSettings(IPublishingProvider provider, Stream stream, long wallclockRef, int length)
    {
        provider.setSendOnMetadata(stream.isSendOnMetadata());
        provider.setRealTimeStartTime(wallclockRef);
        // A length of zero or less leaves the duration unset; for example, a length of 30 with
        // non-millisecond times becomes 30000.
        if (length > 0)
            provider.setDuration((long) length * (stream.isTimesInMilliseconds() ? 1 : 1000));
    }
}
