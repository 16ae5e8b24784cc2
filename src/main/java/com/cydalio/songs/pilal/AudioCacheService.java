/*
 * Keeps a per-file cache of downloaded audio and runs downloads, saves and loads of that cache by
 * starting separate worker services and reacting to their local broadcasts. A static registry maps
 * cache filenames to AudioCacheMap objects, and one of them, named by currentFile, is the current
 * map that every item query and download uses. Downloads go through download(), which starts the
 * FileDownloader, keeps the service in the foreground and tracks keys in pendingDownloads and
 * activeDownloads. When the count falls back to zero the map is saved if it changed since the last
 * save, and the foreground notification is removed. Saves and loads are tracked by savingFilename
 * and loadingFilename, so duplicate requests are skipped and only result broadcasts for the
 * request in flight are acted on. Each status change on the current map is rebroadcast locally and
 * marks the cache as changed.
 */
package com.cydalio.songs.pilal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions handled in onStartCommand, and as a bound
 * service, whose public methods act directly on the current map.
 */
public class AudioCacheService extends Service
        implements AudioCacheListener {

    public AudioCacheService() {
    }

    /**
     * Name of the cache file whose map is current; an empty string means none. It is the fallback
     * name for SAVE_CACHE and LOAD_CACHE and is stamped on each download request. Incoming results
     * are compared against it to tell downloads for this file from preloaded ones.
     */
    String currentFile = "";
    /**
     * Registry shared by all instances in the process, from cache filename to its map. It stays
     * null until the first registerMap call creates it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty filename. A non-null map is stored under the name, replacing any
     * earlier entry, and a null map removes the entry, so registerMap("a", null) unregisters "a".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty or nothing has been registered yet, so callers must
     * handle a missing map.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Stamps the time of the latest change; hasPendingChanges compares it with lastSaveTime to
     * decide whether a save is needed.
     */
    private void updateActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Keys of downloads this service is waiting on. It is created lazily by addPending and set
     * back to null whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Both times are wall-clock milliseconds. lastSaveTime is set only when the saver reports
     * SAVED for the file in flight, not when the save starts.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Set in onCreate before any receiver is registered; all receivers and notify methods send
     * through it, so no broadcast can go out before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads not yet finished. It rises in download() and falls when a
     * pending key ends in DOWNLOADED, CANCELLED or ERROR, and it is clamped at zero. Reaching zero
     * triggers the save-and-stop-foreground step.
     */
    private int activeDownloads;
    /**
     * Cache file to load once the save in flight ends, whether that save succeeds, is cancelled or
     * fails; an empty string means none.
     */
    private String pendingLoad = "";

    /**
     * Optional extra listener; statusForwarder calls it after sending its broadcast, and only when
     * it is non-null.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Attached to each map that becomes current. A successful deletion becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast whose message holds the formatted
     * path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fileKey, String path, boolean status) {
            if (status) {
                notifyDeleted(fileKey, path);
            } else {
                notifyErrorFor(fileKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Initial current map, built with the deletion listener only; onCreate attaches the status
     * forwarder and replaces the map if it is null or the EMPTY marker.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map as its status listener. Each change first marks activity, so a
     * later saveIfChanged writes the map. It then sends a STATUS_CHANGE broadcast carrying the
     * enum name and the item key, and last calls the optional statusListener.
     */
    private AudioCacheListener.StatusListener statusForwarder = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.ItemStatus status) {
            updateActivity();

            Intent i = new Intent();

            i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.cydalio.songs.pilal.extra.STATUS", status.name());
            i.putExtra("com.cydalio.songs.pilal.extra.FILE", file);

            localBroadcast.sendBroadcast(i);

            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Name of the cache file being saved; an empty string means no save is in flight. startSave
     * refuses to start a second save of the same name, and the saver receiver acts only on results
     * for this name.
     */
    private String savingFilename;

    /**
     * Name of the cache file being loaded; an empty string means none. loadFile uses it to skip
     * duplicate requests, and the loader receiver matches error and cancel results against it.
     */
    private String loadingFilename;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on each bind, giving clients direct
        // access to the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered with it.
        // NetworkUtils and AudioCacheMap are initialised before any map or download work.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 notifications need a channel. The builder posts to the "audio_cache"
        // channel, so the channel is created here at low importance, with no badge, lights or
        // vibration, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Without this, status changes on the current map would reach no broadcast or listener and
        // would not count as pending changes.
        cacheMap.statusListener = statusForwarder;

        // Each of the four receivers is registered only once, and only when its field is null;
        // onDestroy unregisters it and sets the field back to null. Each filter lists every result
        // action its worker reports.
        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.cydalio.songs.pilal.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new FileDownloaderReceiver
            downloaderReceiver = new FileDownloaderReceiver();

            // Registers the FileDownloaderReceiver and its intent filters
            localBroadcast.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.cydalio.songs.pilal.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheSaverReceiver
            saverReceiver = new AudioCacheSaverReceiver();

            // Registers the AudioCacheSaverReceiver and its intent filters
            localBroadcast.registerReceiver(saverReceiver, statusIntentFilter);
            // No save can be in flight for a freshly registered receiver, so the saver and loader
            // markers start empty.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.cydalio.songs.pilal.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheLoaderReceiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Registers the AudioCacheLoaderReceiver and its intent filters
            localBroadcast.registerReceiver(loaderReceiver, statusIntentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.cydalio.songs.pilal.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.cydalio.songs.pilal.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new AudioCacheUpdaterReceiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Registers the AudioCacheUpdaterReceiver and its intent filters
            localBroadcast.registerReceiver(updaterReceiver, statusIntentFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no worker result can change state during teardown.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, because startSave needs both currentFile and the
        // current map.
        saveIfChanged();

        // The map can outlive the service in the static registry, so its listeners are detached to
        // keep it from calling back into this destroyed instance.
        if (cacheMap != null) {
            // Detach the listeners from the map
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
        ** This tells the system that we don't want the service to be
        ** restarted if it is stopped while it is doing work.
        */

        // what has been asked of us

        String action = intent.getAction();
        // Dispatches on the intent action; START and SET_ITEM do nothing, and any other unmatched
        // action also falls through with no effect.
        if (action.equals("com.cydalio.songs.pilal.AudioCache.action.START")) {
            // Treat this as a noop

        } else if (action.equals("com.cydalio.songs.pilal.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE with no filename falls back to currentFile. If both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                // Change the filename if the new one is empty
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only if some status change happened after
            // the last completed save; without it, the save always starts, unless the same file is
            // already being saved.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.cydalio.songs.pilal.AudioCache.action.LOAD_CACHE")) {
            // LOAD_CACHE uses the same fallback to currentFile; loadFile ignores an empty name and
            // a file already being loaded.
            String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // Change the filename if the new one is empty
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);

        } else if (action.equals("com.cydalio.songs.pilal.AudioCache.action.SET_ITEM")) {
            // Treat this as a noop

        } else if (action.equals("com.cydalio.songs.pilal.AudioCache.action.DOWNLOAD")) {
            // The requested key is read from FROM_URI; the result of download() is not reported
            // back to the sender.
            String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydalio.songs.pilal.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.cydalio.songs.pilal.AudioCache.action.DELETE")) {
            // Deletion uses the same FROM_URI key as download; its result is likewise not reported
            // back.
            String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
            deleteCachedFile(key);

        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {

        super.onTaskRemoved(intent);
    }

    /**
     * Saves the current map under currentFile only if a change happened since the last completed
     * save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Example: a status change at 1000 ms and a completed save at 900 ms give true; once the saver
     * reports SAVED at 1200 ms the result is false until the next change.
     */
    private boolean hasPendingChanges() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Built once and reused, so each progress update rewrites the same notification rather than
     * creating a new one. Only the content text and progress bar change between updates.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; ArraySet ignores duplicates, so adding the same key twice
     * keeps one entry.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles FileDownloader results. AUDIO_CACHE_FILENAME carries the cache file that was current
     * when the download started. A result is acted on when that file is still current, or when the
     * key exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.AUDIO_CACHE_FILENAME");
            // Compares against currentFile now, so a download started before the current file
            // changed counts as foreign.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

			/*
             * Handle Intents that contain the DOWNLOADING status code.
			 * Send a broadcast to the main program
			 */
            if ("com.cydalio.songs.pilal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A download that starts is recorded as pending even if this service did not start
                // it, so its end is counted like the others. It is then rebroadcast under the
                // AudioCache action together with its target path.
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.cydalio.songs.pilal.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                        addPending(key);
                        Intent i = new Intent();
                        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.cydalio.songs.pilal.extra.FROM_URI", key);
                        i.putExtra("com.cydalio.songs.pilal.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(i);
                    }
                }
            }
            /*
             * Handle Intents that contain the DOWNLOADED status code.
			 * Send a broadcast to the main program and remove the foreground notification if there are no more active downloads
			 */
            if ("com.cydalio.songs.pilal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.cydalio.songs.pilal.extra.TO_PATH");
                        // The downloaded flag and the status are both set before any autoplay, so
                        // the player sees the item as cached.
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.AUTOPLAY", false);
                        if (autoplay) { // start playing
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydalio.songs.pilal.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download is still
                                    // recorded as complete.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException pe) {
                                    // Ignore
                                }
                            }
                        }

                        // Worked out before the key is removed below, since removal would make
                        // isPending false. A result for the current file counts as pending even if
                        // its key was never added.
                        boolean isPending = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        // Example: with two downloads active, the first DOWNLOADED leaves one; the
                        // second brings the count to 0, which saves the map if it changed and
                        // removes the foreground notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is recorded in that file by
                    // starting AudioCacheUpdater. This step runs even when the key is absent from
                    // the current map, and it needs non-empty filename, key and path.
                    if (!isCurrentFile) { // preloaded
                        String path = intent.getStringExtra("com.cydalio.songs.pilal.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // download belongs to another cache file, so record it in that file via the updater
                            Intent updateIntent = new Intent("com.cydalio.songs.pilal.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the result, including any autoplay flag and
                                // intent, are copied first. The file, key and path are then set
                                // under the updater's own extra names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.cydalio.songs.pilal.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.cydalio.songs.pilal.extra.KEY", key);
                            updateIntent.putExtra("com.cydalio.songs.pilal.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

			/*
             * Handle Intents that contain the PROGRESS status code.
			 * Update the notification
			 */
            if ("com.cydalio.songs.pilal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        // Byte counts are narrowed to int for the progress bar; a missing extra
                        // reads as 0.
                        long progress = intent.getLongExtra("com.cydalio.songs.pilal.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cydalio.songs.pilal.extra.TOTAL_BYTES", 0);
                        // Display status of the download in the notification bar
                        String path = intent.getStringExtra("com.cydalio.songs.pilal.extra.TO_PATH");
                        // Only the last path segment is shown: "/music/a/song.mp3" becomes
                        // "song.mp3". The code tries '/' first and '\\' only when no '/' is found;
                        // a name with no separator stays whole.
                        String name = "";
                        if (path != null) {
                            name = path;
                            // Split path for prettiness
                            int sep = name.lastIndexOf('/');
                            if (sep < 0) sep = name.lastIndexOf('\\');
                            if (sep >= 0) {
                                name = name.substring(sep + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name).setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id that download() passes to startForeground, so this
                        // update replaces the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

			/*
             * Handle Intents that contain the CANCELLED status code.
			 * Remove the foreground notification if there are no more active downloads
			 */
            if ("com.cydalio.songs.pilal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        // A cancelled download follows the same rule as a completed one: remove it
                        // from the pending set and decrement the count only if it was pending or
                        // belongs to the current file.
                        cacheMap.setStatus(key, CacheItem.ItemStatus.CANCELLED);
                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

			/*
             * Handle Intents that contain the ERROR status code.
			 * Send an error broadcast and remove the foreground notification if there are no more active downloads
			 */
            if ("com.cydalio.songs.pilal.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        // An error message from the downloader is sent as the FILE extra of an
                        // ERROR broadcast; with no message, a generic ERROR with an empty FILE is
                        // sent instead.
                        cacheMap.setStatus(key, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.cydalio.songs.pilal.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.cydalio.songs.pilal.extra.FILE", message);
                            localBroadcast.sendBroadcast(i);
                        } else {
                            notifyError();
                        }
                        // Errors also end the download, so the pending bookkeeping matches the
                        // DOWNLOADED and CANCELLED cases.
                        if (isCurrentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles results from AudioCacheUpdater runs, started when a download finished for a
     * non-current cache file. These results carry the key as KEY, not FROM_URI, and only the count
     * of pending keys is adjusted here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			/*
             * Handle Intents that contain the SAVED status code.
			 */
            if ("com.cydalio.songs.pilal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cydalio.songs.pilal.extra.PATH");
                    // Autoplay extras arrive here because the DOWNLOADED result's extras were
                    // copied into the updater request.
                    boolean autoplay = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.AUTOPLAY", false);
                    if (autoplay) { // start playing
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydalio.songs.pilal.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException pe) {
                                // Ignore
                            }
                        }
                    }

                    // A still-pending key is removed and counted as finished. Either way a
                    // DOWNLOADED broadcast goes out, now that the file is recorded in its own
                    // cache file.
                    if (isPending(key)) {
                        // cancel any pending activity for this key
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
                return;
            }

			/*
             * Handle Intents that contain the CANCELLED status code.
			 * Remove the foreground notification if there are no more active downloads
			 */
            if ("com.cydalio.songs.pilal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancellation and error from the updater only release the pending slot, and only
                // for a pending key; no status is set, because the key belongs to another cache
                // file.
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

			/*
             * Handle Intents that contain the ERROR status code.
			 * Remove the foreground notification if there are no more active downloads
			 */
            if ("com.cydalio.songs.pilal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cydalio.songs.pilal.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result whose FILENAME equals savingFilename is acted
     * on; results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			/*
             * Handle Intents that contain the SAVED status code.
			 * Send a broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the save time clears hasPendingChanges until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.cydalio.songs.pilal.extra.FILENAME", filename);

                    localBroadcast.sendBroadcast(i);

                    // Cleared before loading, so a later save of this name is no longer refused as
                    // a duplicate; any queued load then runs.
                    savingFilename = "";
                    // Load the file automatically if pending
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
                return;
            }

			/*
             * Handle Intents that contain the CANCELLED status code.
			 * Send a broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save does not update lastSaveTime, so the changes still count as
                    // pending.
                    notifyCancelled(filename);
                    savingFilename = "";
                    // Load the file automatically if pending
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
                return;
            }

			/*
             * Handle Intents that contain the ERROR status code.
			 * Send a broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged, so a later saveIfChanged
                    // tries again.
                    notifyError();
                    savingFilename = "";
                    // Load the file automatically if pending
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadFile(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks the load of a preloaded cache file,
     * which is folded into the current map; other results apply only to the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			/*
             * Handle Intents that contain the LOADED status code.
			 * Send a broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // preloaded map has been loaded - now immediately delete it and its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap preloadMap = getMap(filename);
                            if (preloadMap != null) {
                                // The preloaded map takes the listeners, and mergeFrom is called
                                // on it with the old current map. It becomes current and is
                                // registered under currentFile, so later saves write it to the
                                // current file.
                                preloadMap.mapListener = mapListener;
                                preloadMap.statusListener = statusForwarder;
                                if (preloadMap != cacheMap && cacheMap != null) {
                                    preloadMap.mergeFrom(cacheMap);
                                }
                                cacheMap = preloadMap;
                                registerMap(currentFile, cacheMap);
                                // Check file exists
                                File extFile = getFileStreamPath(filename);
                                String path = extFile.getAbsolutePath();
                                if (extFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        // The result of the deletion is not used
                                        @Override
                                        public final void onComplete(boolean status) {
                                        }
                                    }).execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Marking activity makes hasPendingChanges true, so the merged map
                                // is written to the current file on the next saveIfChanged.
                                lastActivityTime = System.currentTimeMillis();
                                notifyLoaded(filename);
                            }
                        }
                        return;
                    }
                    // Results for a file that is neither merged nor current are ignored.
                    if (filename.equals(currentFile)) {

                        // Register the loaded file properly, as it may have been loaded
                        // asynchronously before we created a map for it
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoad)) {
                            pendingLoad = "";
                        }

                        lastActivityTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }

			/*
             * Handle Intents that contain the FILE_NOT_FOUND status code.
			 * Send an error broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.MERGE_AND_DELETE", false);
                // A preloaded file that does not exist is recorded in preferences so isNotFound
                // reports it; no error is broadcast.
                if (mergeAndDelete) {
                    // preloaded map could not be found - remember that it is not there
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Only a missing file for the load in flight is reported, and the marker is
                // cleared so the file can be requested again.
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
                return;
            }

			/*
             * Handle Intents that contain the CANCELLED status code.
			 * Send a broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

			/*
             * Handle Intents that contain the ERROR status code.
			 * Send an error broadcast to the file manager
			 */
            if ("com.cydalio.songs.pilal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydalio.songs.pilal.extra.FILENAME");
                boolean mergeAndDeletePreloaded = intent.getBooleanExtra("com.cydalio.songs.pilal.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are not broadcast; other errors are, but only for the
                // load in flight.
                if (!mergeAndDeletePreloaded && filename != null && filename.equals(loadingFilename)) {
                    notifyError();
                    loadingFilename = "";
                }
                return;
            }

        }
    }

    /**
     * Switches the current map to the one registered for file. With no registered map, a new empty
     * map is created, registered and loaded. An existing map gets this service's listeners. When
     * preload is set, mergeFrom is called on it with the old current map before it becomes
     * current. currentFile changes last.
     */
    final void setCurrentFile(String file, boolean preload) {
        AudioCacheMap newCacheMap = getMap(file);

        if (newCacheMap == null) {
            // No prior concept of this file, so create a new file map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusForwarder;
            // Initiate loading the file
            registerMap(file, cacheMap);
            loadFile(file);
        } else {
            // Allow existing maps to be modified
            newCacheMap.mapListener = mapListener;
            // Set the new status listener
            newCacheMap.statusListener = statusForwarder;
            if (preload && cacheMap != null && newCacheMap != cacheMap) { // merge anything loaded in before the map was created
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }

        currentFile = file;
    }

    /**
     * Saves the current map under the given name; startSave ignores an empty name or a save
     * already in flight for that name.
     */
    final void saveFile(String file) {
        startSave(file, cacheMap);
    }

    /**
     * Empty names are ignored, and so is a file whose load is already in flight. The marker is set
     * before the loader starts, so a second request in the meantime is skipped. A matching
     * pendingLoad is cleared, because the load is now running.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0) {
            // Skip if this file is already being loaded
            if (!file.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cydalio.songs.pilal.extra.FILENAME", file);
                loadingFilename = file;

                startService(intent);

                if (file.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Reads the "notfound_" flag for the file from the "AudioCacheService" preferences; an empty
     * name or an absent flag gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets the same "notfound_" flag to true, written asynchronously by apply(); this code never
     * sets it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Tells listeners that a key's file is at the given path. Like the other notify methods, it
     * sends a local broadcast in the default category.
     */
    final void notifyDownloaded(String fileKey, String path) {
        Intent i = new Intent();

        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FROM_URI", fileKey);
        i.putExtra("com.cydalio.songs.pilal.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(i);
    }

    final void notifyDeleted(String fileKey, String path) {
        Intent i = new Intent();

        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FROM_URI", fileKey);
        i.putExtra("com.cydalio.songs.pilal.extra.TO_PATH", path);

        localBroadcast.sendBroadcast(i);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or key is known.
     */
    final void notifyError() {
        Intent i = new Intent();

        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FILE", "");

        localBroadcast.sendBroadcast(i);
    }

    /**
     * The key goes in FILE and the text in ERROR_MESSAGE, unlike the downloader error path, which
     * puts the message itself in FILE.
     */
    final void notifyErrorFor(String fileKey, String message) {
        Intent i = new Intent();

        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.ERROR_MESSAGE", message);
        i.putExtra("com.cydalio.songs.pilal.extra.FILE", fileKey);

        localBroadcast.sendBroadcast(i);
    }

    final void notifyLoaded(String file) {
        Intent i = new Intent();

        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FILENAME", file);

        localBroadcast.sendBroadcast(i);
    }

    final void notifyCancelled(String file) {
        Intent i = new Intent();

        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cydalio.songs.pilal.extra.FILENAME", file);

        localBroadcast.sendBroadcast(i);
    }

    /**
     * Null-safe: false with no pending set or a null key.
     */
    final boolean isPending(String fileKey) {
        return (pendingDownloads != null && fileKey != null && pendingDownloads.contains(fileKey));
    }

    private void startSave(String filename, AudioCacheMap map) {
        // Refuses an empty name, a null map, or a name already being saved. The saver intent
        // carries only the filename, so registering the map first makes it reachable by name
        // through getMap.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Register while we're at it, if we haven't already
            registerMap(filename, map);
            intent.putExtra("com.cydalio.songs.pilal.extra.FILENAME", filename);

            // Set before the worker starts, so the saver result can be matched and a second
            // request for this name is refused.
            savingFilename = filename;

            // The saver is started as a foreground service, as it may run while the app is in the
            // background.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * These accessors delegate to the current map; after onDestroy clears it, setters do nothing
     * and getters return false, CacheItem.empty() or "".
     */
    public final void setItemProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean status) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, status);
        }
    }

    public final boolean downloadDefault(String key) {
        return download(key, false, false, null);
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Returns true when the key is already pending, when the cached file exists, or when a
     * download was started. Returns false with no map, an empty key or no network. Only a download
     * that starts is counted and shown in the foreground notification.
     */
    @Override
    public final boolean download(final String key, boolean forceOverWrite, boolean andPlay,
                            PendingIntent andPlayIntent) {
        // Checked before the map, so a pending key returns true even when no map exists.
        if (isPending(key)) {
            // no need to redownload this
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {

            // A cached entry whose file still exists is reported as READY and ALREADY_IN_CACHE. If
            // the file has gone, the code falls through and downloads it again.
            if (!forceOverWrite && cacheMap.isCached(key)) {
                // already downloaded
                String path = cacheMap.getPath(key);
                if ((new File(path)).exists()) {
                    // the file is already there, so report it as ready
                    cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                    {
                        Intent i = new Intent();
                        i.setAction("com.cydalio.songs.pilal.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.cydalio.songs.pilal.extra.FROM_URI", key);
                        i.putExtra("com.cydalio.songs.pilal.extra.TO_PATH", path);
                        localBroadcast.sendBroadcast(i);
                    }
                    return true;
                }
            }
            // With no network nothing starts, and false is returned without changing the count.
            if (NetworkUtils.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count goes up before startForeground, and each finishing pending download
                // brings it down; the same notification id is reused for every download.
                activeDownloads++;
                // Use id to ensure the same ID is updated
                startForeground(R.id.audio_download_notification, notification);

                cacheMap.setStatus(key, CacheItem.ItemStatus.QUEUED);

                // Make the folder if it doesn't exist already
                File folder = new File(cacheMap.getFolder());
                folder.mkdirs();

                // The generated path is stored in the map before the request is built, and the
                // request reads it back from the map.
                String filePath = cacheMap.generatePath(key);
                cacheMap.setPath(key, filePath);

                Intent fileIntent = new Intent(this, FileDownloader.class);
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.FROM_URI", key);
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.TO_PATH", cacheMap.getPath(key));
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.ACCEPT_HEADER", "audio/*");
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.AUTOPLAY", andPlay);
                // Stamping the current file lets FileDownloaderReceiver tell this file's downloads
                // from those of a file that stops being current before the result arrives.
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.AUDIO_CACHE_FILENAME", currentFile);
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.TIMESTAMP", System.currentTimeMillis());
                if (andPlayIntent != null) {
                    fileIntent.putExtra("com.cydalio.songs.pilal.extra.AUTOPLAY_INTENT", andPlayIntent);
                }
                fileIntent.putExtra("com.cydalio.songs.pilal.extra.OVERWRITE", false); // always attempt to reuse file
                // Responses typed text/html are listed as unacceptable, so the downloader is told
                // to reject an HTML page served in place of audio.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                fileIntent.putStringArrayListExtra("com.cydalio.songs.pilal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(fileIntent);

                // Added only after the downloader is started; the DOWNLOADING result adds the key
                // again, which the set ignores.
                addPending(key);

                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(final String fileKey) {
        if (cacheMap != null && fileKey != null && fileKey.length() > 0) {
            // Needs a network connection and a cached entry. It returns false with no map, an
            // empty key, no network or an uncached key; otherwise it returns true, whether the
            // delete runs, the file was already gone or the path was empty.
            if (NetworkUtils.isAvailable() && cacheMap.isCached(fileKey)) {
                final String path = cacheMap.getPath(fileKey);
                if (path != null && path.length() > 0) {
                    // Check file exists
                    File extFile = new File(path);
                    if (extFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            // Implement the deletion callback - receive boolean to indicate whether it succeeded
                            @Override
                            public final void onComplete(boolean status) {
                                // On success the entry is marked not downloaded and READY and a
                                // DELETED broadcast goes out; on failure an ERROR names the key
                                // and path.
                                if (status) {
                                    cacheMap.setDownloaded(fileKey, false);
                                    cacheMap.setStatus(fileKey, CacheItem.ItemStatus.READY);
                                    notifyDeleted(fileKey, path);
                                } else {
                                    notifyErrorFor(fileKey, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);

                        return true;
                    } else {
                        // If it's missing, that's fine, as we have effectively deleted it
                        cacheMap.setDownloaded(fileKey, false);
                        cacheMap.setStatus(fileKey, CacheItem.ItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

}
