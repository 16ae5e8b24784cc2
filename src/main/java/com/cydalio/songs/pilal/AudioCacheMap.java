/*
 * Holds the cache entries of one file, keyed by URL, with all local copies in one folder that init
 * must set before any path is built. Reads and single changes lock the map; setStatus and
 * setDownloaded lock only while changing the entry and tell statusListener after the lock is
 * released. write and read keep a binary form: the version, the count, then for each entry its
 * key, status name, downloaded flag, file name and progress. mergeFrom copies another map's
 * entries in, taking each map's lock in turn.
 */
package com.cydalio.songs.pilal;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by remote URL. Local copies live in one folder shared
 * by every map; an entry keeps only the name of its copy there.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fileKey, String path, boolean status);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first; read refuses any other value, so a change to the record layout needs a new
     * number.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Static and shared by every map; init replaces it, and paths already handed out keep the old
     * folder.
     */
    private static volatile String folder = "";

    /**
     * Public and set without the lock; notifyStatus reads statusListener once, so a listener
     * cleared in between is not called.
     */
    public MapListener mapListener;
    public AudioCacheListener.StatusListener statusListener;

    /**
     * Insertion order is kept, so write puts entries out in the order their keys were first added;
     * a key that is replaced keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Sets the folder of the local copies: "audio_cache" in the app's external files folder, or
     * in its internal one when there is no external storage.
     */
    static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        folder = new File(base, "audio_cache").getPath();
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Any setter on an unknown key creates its entry, so setting progress alone adds an item to
     * the file. Callers hold the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the entry itself, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.ItemStatus.NONE;
    }

    /**
     * Only the downloaded flag counts here, not the status.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized void setProgress(String key, int percent) {
        obtain(key).progress = percent;
    }

    /**
     * A change of status is passed to statusListener.
     */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        // A status that is set again unchanged sends nothing to the listener.
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs outside the lock, so the lock is not held while it runs and it can
        // call back into the map.
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * Sets the downloaded flag. A change is passed to statusListener with the entry's status, so
     * it counts as a change to the map.
     */
    public void setDownloaded(String key, boolean downloaded) {
        // The status is read under the same lock as the flag, so the listener gets the status that
        // went with the change.
        boolean changed;
        CacheItem.ItemStatus status;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.pinned != downloaded;
            item.pinned = downloaded;
            status = item.status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    private void notifyStatus(String key, CacheItem.ItemStatus status) {
        // Copied to a local so the null check and the call use the same listener.
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The path of the key's local copy, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        // A null or empty file name, or an unknown key, all give "".
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(folder, item.fileName).getPath();
    }

    /**
     * Keeps the file name of path; the copy is expected in the map's folder.
     */
    public synchronized void setPath(String key, String path) {
        // Only the last part of the path is kept: "/x/y/a.mp3" keeps "a.mp3", and getPath then
        // gives folder/a.mp3 whatever folder it came from.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * A path in the folder named by the MD5 of the key, with the extension of the URL's file name.
     */
    public String generatePath(String key) {
        // The same URL always gives the same name, so a download lands on the same file each time.
        return new File(folder, hash(key) + extensionOf(key)).getPath();
    }

    private static String hash(String key) {
        try {
            // Each of the 16 digest bytes is masked to 0..255 and written as two lowercase hex
            // digits, giving a 32-character name.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Used only when MD5 or UTF-8 cannot be had; the hex of hashCode is shorter, and two
            // URLs can share it.
            return Integer.toHexString(key.hashCode());
        }
    }

    private static String extensionOf(String key) {
        String name = AudioItem.cacheKey(key);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The extension is kept when it has one to five letters or digits after the dot:
        // "song.flac" keeps ".flac", while "a.tar-gz", "readme." and "noext" all get ".dat".
        if (dot >= 0 && name.length() - dot <= 6 && name.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            return name.substring(dot);
        }
        return ".dat";
    }

    /**
     * Copies every entry of other into this map, replacing entries with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are gathered under other's lock and put under this map's lock, never holding
        // both, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            // Entries with the same key are replaced; no listener hears of the merge.
            items.putAll(copies);
        }
    }

    /**
     * Locked for the whole write, so the file always shows one consistent state; a null file name
     * is written as "".
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeInt(item.progress);
        }
    }

    /**
     * Entries are added to the map's current ones; on an exception, entries read before it stay in
     * the map.
     */
    synchronized void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FORMAT_VERSION) {
            throw new IOException("Unknown cache file version " + version);
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // An unknown status name becomes an IOException, so callers treat it like any
                // other damaged file.
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
