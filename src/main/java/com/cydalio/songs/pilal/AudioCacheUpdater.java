/*
 * Records one finished download in a stored cache file in the background. The request must carry
 * the SET_DOWNLOADED action and a non-empty file name, key and path. The map is the registered one
 * if there is one, else the one read from disk with AudioCacheLoader.readMap, else a new one when
 * the file is missing. It is updated and written with AudioCacheSaver.writeMap, and the broadcast
 * carries every extra of the request so receivers can tell which download it concerns.
 */
package com.cydalio.songs.pilal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the open one. Action SET_DOWNLOADED:
 * the map of extra.AUDIO_CACHE_FILENAME (the registered one, else read from its file, else a new
 * one) gets KEY marked downloaded at PATH and is written back. Broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One above the saver's id, so both notifications can be up at once.
        startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.cydalio.songs.pilal.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.KEY");
        String path = intent.getStringExtra("com.cydalio.songs.pilal.extra.PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                // A registered map is updated in place, so its listeners and in-memory users see
                // the change too.
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        // A file that is missing starts out empty, so the first recorded download
                        // creates it.
                        map = new AudioCacheMap(null);
                    }
                }
                // A registered map's status listener is told twice: once for the flag, with the
                // old status, and once for DOWNLOADED.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                AudioCacheSaver.writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.cydalio.songs.pilal.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * An update not yet started when the service is destroyed ends as CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
