/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the start intent's extras. onHandleIntent reads the source
 * URI, target path and options. download then resolves the target file, holds a Wi-Fi lock,
 * broadcasts DOWNLOADING and hands the transfer to HttpDownloader with a ProgressListener that
 * broadcasts PROGRESS. Afterwards onHandleIntent sends CANCELLED, DOWNLOADED, or nothing more
 * after an ERROR. Cancel intents are matched on the main thread in onStartCommand, which sets
 * cancelled flags shared with the worker; fromUri and timestamp, written by the worker, tell it
 * which download is current.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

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
    public static final String ACTION_CANCEL = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Obtained in onCreate, so it is set before any intent reaches onStartCommand or the worker;
     * every broadcast goes through it and reaches only receivers inside this app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by cancel requests and onDestroy, and cleared and read on the worker
     * thread.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download being handled, written by the worker and read by onStartCommand to
     * decide whether a cancel request targets it.
     */
    private volatile String fromUri;

    /**
     * Replaced at each download start; cancel requests and onDestroy set this listener's own flag
     * so the running transfer can see it.
     */
    ProgressListener progressListener;
    /**
     * Timestamp extra of the current download, 0 when absent; cancel requests stamped earlier than
     * it are ignored.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null on missing
     * arguments or an I/O error, after sending ERROR. A directory toPath gets a file name guessed
     * from the URI.
     */
    private File download(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sourceIntent) {
        if (fromUri == null || toPath == null) return null;

        File file = new File(toPath);

        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                // This is not an IOException, so the catch below never sees it and it propagates
                // out of download and onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, fileName);
        }

        // With overwrite false, an existing file is returned without downloading or broadcasting
        // DOWNLOADING, yet onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            final String finalPath = file.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcastIntent.putExtras(sourceIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, finalPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // A fresh listener per download, holding a copy of the start intent so its progress
            // broadcasts carry the same extras.
            progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));

            // HttpDownloader receives the listener, which supplies the total size and buffer size
            // and takes progress callbacks whose return value carries the cancel flag.
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException ex) {
            ex.printStackTrace();
            sendError(fromUri, ex.getMessage(), sourceIntent);
            return null;
        } finally {
            // Runs after success and after an I/O error alike, so download does not return with
            // the lock still held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Copies every extra of the given intent, so a cancel from onStartCommand carries the cancel
     * intent's extras and one from onHandleIntent carries the start intent's; EXTRA_FROM_URI is
     * then overwritten.
     */
    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for missing parameters and for I/O failures; the message is the string resource or the
     * exception's message, which may be null.
     */
    private void sendError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download cancelled before the service is torn down, so if
        // onHandleIntent still finishes it reports CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; only its start is queued here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download ends only that one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Overwrite defaults to true when the extra is missing.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the file result, so a cancelled download reports CANCELLED even if it
        // finished or already sent ERROR; a cancel from onStartCommand has already sent one
        // CANCELLED, so receivers can get two.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }

        // A null file means ERROR was already sent, so nothing more goes out.
        if (file != null) {
            final String finalPath = file.getAbsolutePath();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, finalPath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                boolean cancel = true;

                // For example, with the current download stamped 200, a cancel stamped 150 is
                // ignored, while one stamped 250 or 0 goes ahead.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // a cancel request older than the current download is ignored
                    cancel = false;
                }

                // A cancel without EXTRA_FROM_URI stops whatever is running, even if stamped
                // older; an empty URI never matches; otherwise the URI must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the current download, which is null before any download
                    // has started.
                    sendCancelled(this.fromUri, intent);
                }
            }
        }
        // The cancel intent is still queued like any other, and onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts for one download; its cancelled flag
     * is set from the main thread.
     */
    private final class ProgressListener implements HttpDownloader.Listener {
        volatile boolean cancelled;
        private Intent intent;
        private String fromUri;
        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2,097,152: a 100,000,000-byte file gives
            // 5,000,000, a 10,000,000-byte file gives 2,097,152, and so does a total not yet set
            // (0).
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (cancelled) return true;
            final String fromUri = this.fromUri;
            final long totalBytes = this.totalBytes;
            Intent original = this.intent;
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null) {
                broadcastIntent.putExtras(original.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Read again so a cancel that arrived during the broadcast is returned at once.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
