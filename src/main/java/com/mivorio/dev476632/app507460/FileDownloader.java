/*
 * Downloads one URL per queued intent to a file or directory, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the caller's extras.
 * onHandleIntent reads the request extras and passes them to downloadFile. downloadFile resolves
 * the target file, holds a Wi-Fi lock and streams the response through HttpFetcher, with a
 * ProgressReporter as listener. onStartCommand runs on the main thread before each intent is
 * queued. It matches CANCEL requests against the URI and timestamp of the current download and
 * sets the volatile cancel flags that the worker thread and the reporter read. onCreate must set
 * broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev476632.app507460;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read by the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the download in progress, kept so a CANCEL can be matched to it; a
     * timestamp of 0 means the request gave none.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Reporter of the current download, kept so onStartCommand and onDestroy can stop the transfer
     * through its flag.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() { super("FileDownloader"); }

    /**
     * Returns the target file, also when it already exists and overwrite is false. Returns null
     * when a parameter is null or an IOException occurred, and in the IOException case an ERROR
     * broadcast has already been sent. An IllegalArgumentException for an unguessable file name
     * propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeaders, Collection<String> invalidMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        File toFile = null;
        if (fromUri == null || toPath == null) return null;

        File toFileOrDir = new File(toPath);
        // A directory target takes a file name guessed from the URL: the directory /sdcard/dl and
        // a URL ending in /report.pdf give /sdcard/dl/report.pdf.
        if (toFileOrDir.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFileOrDir = new File(toFileOrDir, filename);
        }
        toFile = toFileOrDir;

        // An existing file is returned without a request or broadcast, and onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) return toFile;

        // A full-mode Wi-Fi lock keeps the radio on during the transfer; because it is not
        // reference counted, the single release in finally frees it.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().
                                getSystemService(Context.WIFI_SERVICE)).
                                    createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignore) { ignore.printStackTrace(); }
            }

            String toPathAbsolute = toFile.getAbsolutePath();

            Intent bcIntent = new Intent();
            bcIntent.setAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADING");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras let receivers match broadcasts to their request; the URI and
            // path are put afterwards, so they override extras with the same keys.
            if (originalIntent != null) bcIntent.putExtras(originalIntent.getExtras());
            bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
            bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", toPathAbsolute);
            broadcastManager.sendBroadcast(bcIntent);

            // A fresh reporter is made for each download; the main thread may set its flag while
            // the transfer runs.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            ProgressReporter progressListener = reporter;

            if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection conn = HttpFetcher.openConnection(fromUri,
                    acceptHeaders, null, 30000, 60000);
            // A null connection leaves toFile to be returned without an error broadcast.
            if (conn != null) {
                if (invalidMimeTypes == null || !HttpFetcher.isContentTypeIn(conn, invalidMimeTypes))
                    HttpFetcher.downloadToFile(conn, toFile, progressListener);
                else {
                    // Refuse to download content of an unacceptable type.
                    conn.disconnect();
                    // FileNotFoundException is an IOException, so the catch below turns it into an
                    // ERROR broadcast and a null result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            toFile = null;
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.CANCELLED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) bcIntent.putExtras(originalIntent.getExtras());
        bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) bcIntent.putExtras(originalIntent.getExtras());
        bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
        bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(bcIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.DOWNLOADED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) bcIntent.putExtras(originalIntent.getExtras());
        bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
        bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(bcIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes the running transfer's next progress callback return true when the service is
        // destroyed.
        cancelled = true;
        if (reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it only passes through the queue here.
        if ("com.mivorio.dev476632.app507460.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset for each request so that a cancel aimed at an earlier download does not mark this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.TO_PATH");
        String acceptHeaders = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.ACCEPT_HEADER");
        ArrayList<String> invalidMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev476632.app507460.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev476632.app507460.extra.OVERWRITE", true);

        File file;
        if (fromUri != null && toPath != null) {
            file = downloadFile(fromUri, toPath, acceptHeaders, invalidMimeTypes, overwrite, intent);
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Cancellation is checked first, so a stopped transfer reports CANCELLED even though a
        // file was returned. A null file here comes only from an IOException, which already
        // broadcast ERROR, so nothing more is sent.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean timestampOk;
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev476632.app507460.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev476632.app507460.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev476632.app507460.extra.TIMESTAMP", 0);

                // A CANCEL passes the timestamp test when either stamp is 0 or it is not older
                // than the current request: a cancel stamped 100 stops downloads stamped 100 or 90
                // but not 120.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp)
                    timestampOk = true;
                else timestampOk = false;

                // A null URI cancels whatever is running, an empty one matches nothing, and any
                // other URI must equal the current one.
                if (fromUri == null ||
                    (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    // The stopped download reports CANCELLED from onHandleIntent, and queued
                    // downloads still run.
                    if (reporter != null) reporter.cancelled = true;
                }
            }
        }

        // The superclass still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpFetcher transfer callbacks into PROGRESS broadcasts and carries the cancel flag
     * for one download.
     */
    final class ProgressReporter implements HttpFetcher.TransferListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total with a 2 MiB floor: 100 MB gives 5 MB, and 10 MB gives 0.5
            // MB, raised to 2 MiB. Before setTotalBytes the total is 0, so the floor applies.
            final int minSize = 2*(1024*1024);
            int size = (int) (totalBytes * 0.05); // 5%
            if (size < minSize) size = minSize;
            return size;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Returning true asks the fetcher to stop; once cancelled, no further PROGRESS
            // broadcast is sent.
            if (cancelled) return cancelled;
            Intent bcIntent = new Intent();
            bcIntent.setAction("com.mivorio.dev476632.app507460.FileDownloader.broadcast.PROGRESS");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) bcIntent.putExtras(originalIntent.getExtras());
            bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.FROM_URI", fromUri);
            bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.PROGRESS_BYTES", bytesRead);
            bcIntent.putExtra("com.mivorio.dev476632.app507460.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(bcIntent);
            // The flag is read again, so a cancel that arrives during the broadcast is returned on
            // this call.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both bufferSize and the TOTAL_BYTES extra of later progress broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
