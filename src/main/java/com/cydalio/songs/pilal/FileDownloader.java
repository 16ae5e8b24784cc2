/*
 * Runs file downloads as an IntentService. onStartCommand runs on the main thread: it counts each
 * request per URI in queued and marks cancels in cancelled, then the base class queues the intent
 * for onHandleIntent on a single worker thread. download checks the request, streams the body into
 * a .part file, renames that file onto the target, and reports each stage through send,
 * sendProgress or sendError, which all build their broadcast with result. The cancelled set is
 * checked before the transfer starts and between chunks. onHandleIntent lowers the count in a
 * finally block, so a cancel only marks URIs that still have a request pending.
 */
package com.cydalio.songs.pilal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Downloads extra.FROM_URI over HTTP into extra.TO_PATH, one request at a time. Each result is a
 * local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the request's
 * extras, plus PROGRESS_BYTES and TOTAL_BYTES, or ERROR_MESSAGE.
 * Action CANCEL stops a queued or running download of its FROM_URI; it is handled in
 * onStartCommand, as the queue would only reach it after that download.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a cancel request; it needs the FROM_URI extra of the download it should stop.
     */
    static final String ACTION_CANCEL = "com.cydalio.songs.pilal.FileDownloader.action.CANCEL";
    /**
     * Prefix of every result action; result appends the status, e.g. BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.cydalio.songs.pilal.FileDownloader.broadcast.";
    /**
     * Shortest time between two PROGRESS broadcasts during one transfer.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Download requests queued or running, counted per URI.
     */
    private final Map<String, Integer> queued = new HashMap<>();
    /**
     * URIs with a pending cancel. The set is synchronized because the main thread adds to it while
     * the worker thread removes from it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A cancel and a download request differ only by action, and both need FROM_URI. An
            // intent without FROM_URI is still queued by the base class but is not counted.
            String uri = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
            if (uri != null) {
                // queued is a plain HashMap that the worker thread's finally block also changes,
                // so every access holds its lock.
                synchronized (queued) {
                    if (ACTION_CANCEL.equals(intent.getAction())) {
                        // Marks the URI only while a request for it is pending. Otherwise a stale
                        // mark would cancel the next download of that URI.
                        if (queued.containsKey(uri)) {
                            cancelled.add(uri);
                        }
                    } else {
                        // E.g. two requests for the same URI give a count of 2, so a cancel is
                        // still accepted after the first one has finished.
                        Integer n = queued.get(uri);
                        queued.put(uri, n == null ? 1 : n + 1);
                    }
                }
            }
        }
        // The base class queues every intent, cancels included, for onHandleIntent in arrival
        // order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra("com.cydalio.songs.pilal.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before this request have run by now.
            cancelled.remove(uri);
            return;
        }
        // The finally block lowers the count even when download returns early or throws, so queued
        // stays in step with the requests still waiting.
        try {
            download(intent, uri);
        } finally {
            synchronized (queued) {
                Integer n = queued.get(uri);
                // A count of 2 becomes 1. A count of 1, or a missing entry, removes the URI, so
                // later cancels for it are ignored.
                if (n != null && n > 1) {
                    queued.put(uri, n - 1);
                } else {
                    queued.remove(uri);
                }
            }
        }
    }

    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra("com.cydalio.songs.pilal.extra.TO_PATH");
        // A missing or empty URI or target path fails the request before any network or file work.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(request, getString(R.string.download_error, String.valueOf(uri)));
            return;
        }
        // remove both tests the mark and clears it, so one cancel stops only one request for the
        // URI.
        if (cancelled.remove(uri)) {
            send(request, "CANCELLED");
            return;
        }
        send(request, "DOWNLOADING");

        File target = new File(toPath);
        // A finished download is renamed from the part file, so an existing target is complete.
        if (!request.getBooleanExtra("com.cydalio.songs.pilal.extra.OVERWRITE", false) && target.exists()) {
            send(request, "DOWNLOADED");
            return;
        }

        // The body is written beside the target and renamed onto it only at the end, so the target
        // path never holds a partial file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra("com.cydalio.songs.pilal.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299 is reported as an error with the code and message, and
            // the body is not read.
            if (code < 200 || code >= 300) {
                sendError(request, getString(R.string.download_error_http, code, String.valueOf(connection.getResponseMessage())));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.cydalio.songs.pilal.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Compares only the media type, case-insensitively, so "audio/mpeg; charset=x" is
                // checked as "audio/mpeg".
                String mime = type.split(";")[0].trim();
                for (String u : unacceptable) {
                    if (u.equalsIgnoreCase(mime)) {
                        sendError(request, getString(R.string.download_error_type, mime));
                        return;
                    }
                }
            }

            // 0 when the server gives no length
            long total = Math.max(connection.getContentLength(), 0);
            // done counts the bytes written. lastSent starts at 0, so the first chunk always sends
            // a PROGRESS broadcast.
            long done = 0;
            long lastSent = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one 16 KB chunk.
                    // The part file is removed and any existing target is left as it was.
                    if (cancelled.remove(uri)) {
                        out.close();
                        part.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // E.g. if a chunk arrives every 100 ms, only about every fifth chunk sends a
                    // progress broadcast.
                    if (now - lastSent >= PROGRESS_INTERVAL_MS) {
                        lastSent = now;
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                // Closes both streams on every exit from the loop, including the cancel return.
                out.close();
                in.close();
            }
            // && binds tighter than ||, so this fails when an existing target cannot be deleted or
            // when the rename fails. In either case the part file is removed.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                part.delete();
                sendError(request, getString(R.string.download_error, toPath));
                return;
            }
            // Sends a last PROGRESS with the final count. When the length was unknown (total 0),
            // total is reported as done, so the receiver sees a complete transfer.
            sendProgress(request, done, total > 0 ? total : done);
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Connection, read and write failures all land here; the partial file is deleted and
            // the exception message is sent.
            part.delete();
            sendError(request, getString(R.string.download_error, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String status) {
        // The action is BROADCAST plus the status, and every extra of the request is copied in, so
        // a receiver can tell which download a result belongs to.
        Intent i = new Intent(BROADCAST + status);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(request);
        return i;
    }

    private void send(Intent request, String status) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, status));
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent i = result(request, "PROGRESS");
        i.putExtra("com.cydalio.songs.pilal.extra.PROGRESS_BYTES", bytes);
        i.putExtra("com.cydalio.songs.pilal.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendError(Intent request, String message) {
        Intent i = result(request, "ERROR");
        i.putExtra("com.cydalio.songs.pilal.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
