/*
 * Callbacks a Stream makes to its listeners as each playlist item starts and stops.
 */
package com.lanteza.wms.stream.publish;

public interface IStreamActionNotify
{
	void onPlaylistItemStart(Stream stream,PlaylistItem item);

	void onPlaylistItemStop(Stream stream,PlaylistItem item);
}
