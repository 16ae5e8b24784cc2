/*
 * Loads a cache file into memory in the background. onHandleIntent reads the file into a new map
 * with readMap, registers it with AudioCacheService unless the service has been destroyed
 * meanwhile, and sends a local broadcast whose action ends in the result word. AudioCacheUpdater
 * also uses readMap, for files that are not registered.
 */
package com.cydalio.songs.pilal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra.FILENAME from the app's files and registers its map with
 * AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map is built with no listener; the stream is closed even when read throws, and a wrong
     * format version or unknown status reaches the caller as an IOException.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
        String result;
        // With no file name there is nothing to read; the broadcast still goes out, with the name
        // as given.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheMap map = readMap(this, filename);
                // Checked after the read, so a map read while the service was being destroyed is
                // never registered.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.cydalio.songs.pilal.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FILENAME", filename);
        // The flag is passed through unread, false when absent, for whoever receives the
        // broadcast.
        i.putExtra("com.cydalio.songs.pilal.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cydalio.songs.pilal.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A load still running when the service is destroyed ends as CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
