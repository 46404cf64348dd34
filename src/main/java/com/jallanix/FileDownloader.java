/*
 * Downloads one URI for each queued intent on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED,
 * ERROR or CANCELLED. onHandleIntent reads the request, and downloadFile picks the target file,
 * holds a Wi-Fi lock and hands the transfer to DownloadWorker with a DownloadProgress callback. A
 * CANCEL intent is handled at once in onStartCommand on the main thread instead of waiting behind
 * the running download. It sets the volatile cancel flags that the worker side reads.
 * localBroadcastManager is only set in onCreate, so every broadcast relies on onCreate having run.
 */
package com.jallanix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written on the main thread by onStartCommand and onDestroy, and read on the worker thread
     * after a download, hence volatile.
     */
    private volatile boolean cancelled;
    DownloadProgress progressListener;
    LocalBroadcastManager localBroadcastManager;
    /**
     * fromUri and timestamp describe the download in progress; the worker writes them and
     * onStartCommand compares a CANCEL against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null on missing arguments or an IOException; with overwrite
     * false and an existing file it returns that file without downloading.
     */
    private File downloadFile(String fromUri, String outPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || outPath == null) {
            return null;
        }
        File targetFile = new File(outPath);
        // A directory path means "save inside it", so the file name is guessed from the URI, e.g.
        // a URI ending in /a.pdf gives <dir>/a.pdf.
        if (targetFile.isDirectory()) {
            outPath = URLUtil.guessFileName(fromUri, null, null);
            if (outPath == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, outPath);
        }

        if (overwrite || !targetFile.exists()) {
            WifiManager.WifiLock wifiLock = null;
            // Keep the Wi-Fi radio awake while the download runs
            WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context
                    .WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so one release in the finally block frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A failed acquire is only logged; the download still goes ahead without
                        // the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String absoluteToPath = targetFile.getAbsolutePath();

                Intent intent = new Intent();
                intent.setAction("com.jallanix.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
                intent.putExtra("com.jallanix.extra.TO_PATH", absoluteToPath);
                localBroadcastManager.sendBroadcast(intent);

                // Kept in a field so that onStartCommand and onDestroy can flag this callback as
                // cancelled while the download is running.
                progressListener = new DownloadProgress(fromUri, new Intent(originalIntent));
                DownloadWorker.download(fromUri, targetFile, acceptHeader,
                        unacceptableMimeTypes, progressListener);
            } catch (IOException ex) {
                // The error broadcast is the only report for this failure; returning null stops
                // onHandleIntent from sending DOWNLOADED.
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), originalIntent);
                return null;
            } finally {
                // Runs on success, on failure and on any other exception, so the lock is never
                // left held after the method ends.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return targetFile;
    }

    /**
     * When this is called from onStartCommand, originalIntent is the CANCEL intent, so the
     * broadcast carries the cancel request's extras.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
        intent.putExtra("com.jallanix.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops progress broadcasts from a download that is still running while the service is
        // torn down.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; its queued copy is only consumed here.
        if ("com.jallanix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
        // 0 means "no timestamp"; onStartCommand then skips the age check for this download.
        timestamp = intent.getLongExtra("com.jallanix.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.jallanix.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(
                "com.jallanix.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.jallanix.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the caller sends
        // false.
        boolean overwrite = intent.getBooleanExtra(
                "com.jallanix.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The flag is checked after downloadFile returns, so a cancelled download reports
        // CANCELLED here even though onStartCommand already broadcast it once.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            // Sent only when a file came back; errors were already broadcast inside downloadFile.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jallanix.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.jallanix.extra.TO_PATH", result.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.jallanix.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.jallanix.extra.TIMESTAMP", 0);
                    boolean canceling = true;
                    // A CANCEL older than the current download is ignored, e.g. cancel stamp 100
                    // against download stamp 200. If either stamp is 0, the CANCEL still applies.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        canceling = false;
                    }
                    // A CANCEL with no URI stops whatever is running. One with a URI only matches
                    // the current fromUri, and an empty URI never matches.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && canceling)) {
                        cancelled = true;
                        if (progressListener != null) progressListener.cancelled = true;
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent later drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Relays DownloadWorker's progress as PROGRESS broadcasts and returns its cancel flag to the
     * worker.
     */
    final class DownloadProgress implements DownloadWorker.ProgressCallback {
        private Intent originalIntent;
        private String fromUri;
        /**
         * Stays 0 until setTotalBytes is called, and PROGRESS broadcasts report that value until
         * then.
         */
        private long totalBytes;
        boolean cancelled;

        DownloadProgress(String uri, Intent originalIntent) {
            fromUri = uri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.jallanix.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
                intent.putExtra("com.jallanix.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.jallanix.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            // The listener's cancel flag is returned after each report, so the caller can see a
            // cancel set from the main thread.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but at least 2,097,152 bytes: 100 MiB gives 5,242,880,
            // while 10 MiB gives 524,288 and so the 2 MiB floor.
            return Math.max((int)(0.05 * totalBytes), 1024 * 2048);
        }
    }
}
