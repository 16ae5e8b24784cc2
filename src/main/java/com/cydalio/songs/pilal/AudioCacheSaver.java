/*
 * Writes cache maps to disk in the background and supplies the notification that both it and
 * AudioCacheUpdater use. onStartCommand goes to the foreground before IntentService queues the
 * intent; onHandleIntent looks up the registered map, writes it with writeMap and sends a
 * broadcast whose action ends in the result word. writeMap replaces the private file with the
 * map's binary form, which AudioCacheLoader.readMap reads back.
 */
package com.cydalio.songs.pilal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under extra.FILENAME (AudioCacheService.getMap) to that file in the
 * app's files. Broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses this id plus one, so the two services each hold their own
     * notification.
     */
    static final int NOTIFICATION_ID = 0x5a7e;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater show while they write; it uses the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while a write runs; it is taken down in
        // onDestroy.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending to them.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        // Closing in finally flushes the buffer; without it the end of the map could stay
        // unwritten.
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, so the service is in the foreground
        // for each request.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        // A file name with no registered map, null included, writes nothing and reports ERROR.
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.cydalio.songs.pilal.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * A save not yet started when the service is destroyed ends as CANCELLED.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
