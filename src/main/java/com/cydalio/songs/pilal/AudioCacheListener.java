/*
 * Links the audio cache to its users: one call asks for a keyed file to be downloaded, optionally
 * playing it afterwards, and StatusListener hears of each file's status changes.
 */
package com.cydalio.songs.pilal;

import android.app.PendingIntent;

public interface AudioCacheListener {

    /**
     * Asks for the file at key to be downloaded into the cache; andPlayIntent is sent once it is
     * there when andPlay is true.
     */
    boolean download(String key, boolean forceOverWrite, boolean andPlay, PendingIntent andPlayIntent);

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.ItemStatus status);
    }
}
