/*
 * Mutable per-file cache state kept in public fields that callers read and set directly. empty
 * returns a new entry in NONE state with no file name and zero progress. copy returns a separate
 * entry with the same four values, so later changes to either one leave the other alone.
 */
package com.cydalio.songs.pilal;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote file and the name of its local copy
 * in the map's folder.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public ItemStatus status = ItemStatus.NONE;
    /**
     * True while the local copy is downloaded and kept.
     */
    public boolean pinned;
    /**
     * Name of the local copy in the map's folder; empty when none has been chosen.
     */
    public String fileName = "";
    /**
     * Stored progress in percent.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.pinned = pinned;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
