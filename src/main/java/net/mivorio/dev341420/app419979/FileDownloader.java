/*
 * Downloads one file per request intent on a background worker and reports each stage through
 * local broadcasts. Requests queue in the IntentService and run one at a time in onHandleIntent,
 * which records the current URI and timestamp in volatile fields. On the main thread,
 * onStartCommand reads those fields to decide whether a cancel intent matches the running
 * download. A cancel sets the shared cancelled flag, both here and on the active ProgressReporter,
 * and the reporter hands that flag back to HttpDownloader at each progress callback. Each
 * broadcast starts from the extras of the intent that caused it, so extras a caller adds come back
 * unless the broadcast sets a key of the same name.
 */
package net.mivorio.dev341420.app419979;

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
    LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile fields are shared between the worker thread running onHandleIntent and the main
     * thread running onStartCommand and onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp and URI of the running download, or of the last one started. A timestamp of 0
     * means none was given, and it turns the ordering check in onStartCommand off.
     */
    private volatile long timestamp;
    private volatile String downloadUri;
    /**
     * Reporter for the current download. It is replaced for each download and is null until the
     * first one starts.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sent through startService like a download request, with EXTRA_FROM_URI naming the download
     * to stop and optionally EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "net.mivorio.dev341420.app419979.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev341420.app419979.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev341420.app419979.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "net.mivorio.dev341420.app419979.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "net.mivorio.dev341420.app419979.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev341420.app419979.FileDownloader.broadcast.CANCELLED";
    /**
     * Request extras: FROM_URI and TO_PATH are required, the rest are optional, and OVERWRITE
     * defaults to true.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev341420.app419979.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "net.mivorio.dev341420.app419979.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev341420.app419979.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev341420.app419979.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev341420.app419979.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev341420.app419979.extra.TIMESTAMP";
    /**
     * Keys that only outgoing broadcasts add.
     */
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev341420.app419979.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev341420.app419979.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev341420.app419979.extra.TOTAL_BYTES";

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process instead of going system-wide.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service stops the download under way, because the reporter returns true
        // on its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long reqTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Orders cancels against downloads. If the running download has timestamp 200, a
                // cancel at 150 is ignored, while 200, 250 or 0 pass. A 0 on either side skips the
                // check.
                final boolean timestampOk = (reqTimestamp == 0 || timestamp == 0 ||
                                             reqTimestamp >= timestamp);
                // A null URI acts as a wildcard and cancels whatever is current, even when nothing
                // has run yet and downloadUri is still null.
                if (fromUri == null ||
                    // Don't allow blank URIs to interrupt any downloads
                    (fromUri.length() > 0 &&
                     // Don't allow requesting to cancel a download other than the one this handles.
                     fromUri.equals(downloadUri) &&
                     // Don't allow requests for older timestamps to interrupt later ones
                     timestampOk))
                {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the current download's URI rather than the requested one, along with
                    // the cancel intent's own extras.
                    broadcastCancelled(downloadUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents are passed on as well; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId); // ensures call to onHandleIntent
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach the queue through super.onStartCommand, but their work was
        // already done on the main thread.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Recorded before any check, so a cancel arriving during the download can match it.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String desiredPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error carries the URI even when it is null, and no file work is attempted.
        if (downloadUri == null || desiredPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadFile = downloadFile(downloadUri, desiredPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked after the download returns, so a cancelled download, whether stopped by an
        // intent or by onDestroy, reports CANCELLED instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // Null means the download failed and an error broadcast was already sent.
        if (downloadFile != null) {
            broadcastDownloaded(downloadUri, downloadFile, intent);
        }
    }

    /**
     * Returns the file written, or an existing file left in place when overwrite is false. Returns
     * null after an IOException, and throws IllegalArgumentException when a directory destination
     * yields no file name.
     */
    private File downloadFile(String source, String dest, String acceptHeader,
                              Collection<String> unacceptableTypes, boolean overwrite,
                              Intent intentToBroadcast) {
        if (source == null || dest == null) {
            return null;
        }

        File destFile = new File(dest);
        if (destFile.isDirectory()) {
            // The file name is guessed from the URL alone, since no Content-Disposition or MIME
            // type is passed.
            final String fileName = URLUtil.guessFileName(source, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, fileName);
        }

        // The existing file is returned as if freshly downloaded, so the caller still broadcasts
        // DOWNLOADED without touching the network.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ue) {
                    ue.printStackTrace();
                    // Ignore. Just continue without locking the wifi steady.
                }
            }

            final String destPath = destFile.getAbsolutePath();
            broadcastDownloading(source, destPath, intentToBroadcast);

            // A copy of the request intent lets progress broadcasts carry its extras. Storing the
            // reporter in the field lets a cancel from the main thread reach it.
            progressListener = new ProgressReporter(source, new Intent(intentToBroadcast));
            HttpDownloader.download(source, destFile, acceptHeader, unacceptableTypes, progressListener);
            return destFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(source, e.getMessage(), intentToBroadcast);

        } finally {
            // isHeld covers the case where acquire threw and no lock was taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intentToBroadcast) {
        // Request extras are copied first, so the values put afterwards override any with the same
        // key; the other broadcast helpers follow the same order.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentToBroadcast != null) {
            broadcastIntent.putExtras(intentToBroadcast.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, File toPath, Intent intentToBroadcast) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentToBroadcast != null) {
            broadcastIntent.putExtras(intentToBroadcast.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath.getAbsolutePath());
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent intentToBroadcast) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentToBroadcast != null) {
            broadcastIntent.putExtras(intentToBroadcast.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intentToBroadcast) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentToBroadcast != null) {
            broadcastIntent.putExtras(intentToBroadcast.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intentToBroadcast) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentToBroadcast != null) {
            // A cancel may carry no extras at all; this form copies none then.
            broadcastIntent.putExtras(intentToBroadcast);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts and carries the cancel flag back.
     * The total given to setTotalBytes feeds both getChunkSize and each broadcast.
     */
    final private class ProgressReporter implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String url;
        private Intent intent;

        ProgressReporter(String url,
                         Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        /*
         * How much to read at a time: 5% of the total size, but at least 2MB.
         */
        @Override
        public final int getChunkSize() {
            // 2MB
            final int MIN_CHUNKSIZE = 2*1024*1024;
            final double CHUNKSIZE_FRACTION = 0.05;

            // Example: a 100 MiB total gives 5%, or 5 MiB. A 10 MiB total gives 512 KiB, which is
            // raised to 2 MiB. Before setTotalBytes, while the total is 0, the result is 2 MiB.
            // Above about 40 GiB the double-to-int cast saturates at Integer.MAX_VALUE.
            return Math.max((int)(CHUNKSIZE_FRACTION * totalBytes), MIN_CHUNKSIZE);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                broadcastProgress(url, bytesDownloaded, totalBytes, intent);
            }

            // Returns true once cancelled, and no progress broadcast is sent from then on.
            return cancelled;
        }

        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
