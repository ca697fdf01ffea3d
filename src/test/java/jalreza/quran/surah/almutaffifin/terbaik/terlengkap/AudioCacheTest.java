package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download cache and its downloads, served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.";
    private static final String CACHE_DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String CACHE_ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String CACHE_DELETED = P + "AudioCache.broadcast.DELETED";
    private static final String CACHE_SAVED = P + "AudioCache.broadcast.SAVED";
    private static final String CACHE_LOADED = P + "AudioCache.broadcast.LOADED";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bytes are compared exactly after the download, so any change to the stored file is
     * caught.
     */
    private final byte[] track = "ID3 not really an mp3, but bytes all the same".getBytes();
    private TestHttpServer server;
    private ServiceRunner runner;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Two routes are served. /a.mp3 answers with the track as audio/mpeg, and /page.mp3 has an
        // mp3 name but answers with text/html, so the downloader's content type check can be
        // tested.
        server = new TestHttpServer().serve("/a.mp3", "audio/mpeg", track).serve("/page.mp3", "text/html", "<html></html>");
        // Only these actions are recorded, so broadcast, received and count see nothing else.
        runner = new ServiceRunner(CACHE_DOWNLOADED, CACHE_ERROR, CACHE_DELETED, CACHE_SAVED, CACHE_LOADED,
                FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_CANCELLED);
        service = runner.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(String action, String url) throws Exception {
        // Every cache command goes to AudioCacheService as an action under the AudioCache.action
        // prefix, with the track URL in FROM_URI.
        runner.start(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    /**
     * Counts the recorded broadcasts with this action, for tests that need a second broadcast of
     * the same kind.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : runner.broadcasts) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void downloadStoresTheFileThenDeleteRemovesIt() throws Exception {
        String url = server.url("/a.mp3");
        send("DOWNLOAD", url);
        // The DOWNLOADED broadcast carries the source URL and the stored path. That path must
        // match what getLocalPath reports, and the file must hold the exact served bytes.
        assertTrue(runner.await(runner.received(CACHE_DOWNLOADED)));

        Intent done = runner.broadcast(CACHE_DOWNLOADED);
        assertEquals(url, done.getStringExtra(P + "extra.FROM_URI"));
        File file = new File(done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getLocalPath(url));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem(url).downloadState);
        // When the download is done, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asking again for a URL that is already cached must not bring the service back to the
        // foreground.
        send("DOWNLOAD", url);
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", url);
        assertTrue(runner.await(runner.received(CACHE_DELETED)));
        // DELETE removes both the file and the cached flag.
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String url = server.url("/page.mp3");
        send("DOWNLOAD", url);
        assertTrue(runner.await(runner.received(CACHE_ERROR)));
        // The error's FILE extra names the refused content type. The item ends in state ERROR, and
        // no file stays at the local path.
        assertTrue(runner.broadcast(CACHE_ERROR).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.DownloadState.ERROR, service.getItem(url).downloadState);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getLocalPath(url)).exists());
        assertNull(runner.broadcast(CACHE_DOWNLOADED));
    }

    @Test
    public void anExistingFileCountsAsDownloadedWithoutOverwrite() throws Exception {
        File existing = new File(app.getCacheDir(), "kept.mp3");
        new FileOutputStream(existing).close();
        // /missing.mp3 is not served, so the DOWNLOADED broadcast can only mean the downloader
        // trusted the existing file without a request. The absent DOWNLOADING broadcast and the
        // zero length show that nothing was fetched or written.
        runner.start(new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/missing.mp3"))
                .putExtra(FileDownloader.EXTRA_TO_PATH, existing.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertTrue(runner.await(runner.received(FileDownloader.BROADCAST_DOWNLOADED)));
        assertEquals(existing.getPath(),
                runner.broadcast(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertNull(runner.broadcast(FileDownloader.BROADCAST_DOWNLOADING));
        assertEquals(0, existing.length());
    }

    @Test
    public void savedCacheLoadsBackWithTheSameRecords() throws Exception {
        String url = server.url("/a.mp3");
        // The records made next belong to saved.dat, which is also the file that SAVE_CACHE
        // writes.
        service.switchCurrentFile("saved.dat", false);
        service.setStatus(url, CacheItem.DownloadState.QUEUED);
        service.setCached(url, true);
        service.savePosition(url, 1234);
        runner.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // The short sleep helps the change below come after the save has started. The second save
        // with ONLY_IF_CHANGED must then still write, which makes two SAVED broadcasts.
        Thread.sleep(2);
        // A change made before the saver confirms still counts as unsaved.
        service.setStatus(url, CacheItem.DownloadState.DOWNLOADED);
        assertTrue(runner.await(runner.received(CACHE_SAVED)));
        runner.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(CACHE_SAVED) == 2;
            }
        }));
        // The file must exist under the app's files directory.
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        runner.destroy(AudioCacheService.class);
        // Clearing the static entry for saved.dat, together with destroying the service, removes
        // every in-memory copy, so the records can come only from the file.
        AudioCacheService.putCache("saved.dat", null);
        runner.broadcasts.clear();
        AudioCacheService fresh = runner.service(AudioCacheService.class);
        assertFalse(fresh.hasItem(url));
        runner.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "saved.dat"));
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheService.getCache("saved.dat") != null;
            }
        }));
        fresh.switchCurrentFile("saved.dat", false);
        CacheItem item = fresh.getItem(url);
        assertTrue(item.cached);
        // DOWNLOADED, rather than QUEUED, proves that the second, conditional save wrote the later
        // change.
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.downloadState);
        assertEquals(1234, item.position);
    }

    @Test
    public void aCancelEndsOnlyTheRunningDownload() throws Exception {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // A cancel with no download running still answers CANCELLED; a copy is sent because the
        // same intent is reused below.
        runner.start(new Intent(cancel));
        assertTrue(runner.await(runner.received(FileDownloader.BROADCAST_CANCELLED)));

        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch releaseQueued = new CountDownLatch(1);
        // Each route is served with a 6 MiB size and its own latch, which the test counts down to
        // let that answer go on.
        String held = server.serveHeld("/held.mp3", 6 * 1024 * 1024, release).url("/held.mp3");
        final String queued = server.serveHeld("/queued.mp3", 6 * 1024 * 1024, releaseQueued).url("/queued.mp3");
        send("DOWNLOAD", held);
        send("DOWNLOAD", queued);
        // The first PROGRESS broadcast shows that the held download has started. The queued one is
        // still waiting behind it.
        assertTrue(runner.await(runner.received(FileDownloader.BROADCAST_PROGRESS)));
        // Naming the held URL in FROM_URI cancels only that download.
        runner.start(cancel.putExtra(P + "extra.FROM_URI", held));
        release.countDown();
        // The queued download starts, and keeps the notification.
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent last = runner.broadcasts.get(runner.broadcasts.size() - 1);
                return queued.equals(last.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            }
        }));
        // Because another download is running, the service must stay in the foreground after the
        // cancel.
        assertFalse(shadowOf(service).isForegroundStopped());
        releaseQueued.countDown();
        assertTrue(runner.await(runner.received(CACHE_DOWNLOADED)));
        assertEquals(queued, runner.broadcast(CACHE_DOWNLOADED).getStringExtra(P + "extra.FROM_URI"));
        assertTrue(service.isCached(queued));
        // Only the queued URL ends up cached, and the held one is recorded as CANCELLED.
        assertEquals(CacheItem.DownloadState.CANCELLED, service.getItem(held).downloadState);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        service.switchCurrentFile("main.dat", false);
        service.setCached("http://127.0.0.1/kept.mp3", true);
        // A map built with a null argument is written straight to its own cache file, apart from
        // the service.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://127.0.0.1/merged.mp3", true);
        other.setStatus("http://127.0.0.1/merged.mp3", CacheItem.DownloadState.DOWNLOADED);
        File otherFile = app.getFileStreamPath("Audio463069_cache.dat");
        other.save(otherFile);

        // MERGE_AND_DELETE asks the loader to fold that file's records into the current cache file
        // and then delete it. The test waits for the file to disappear.
        runner.start(new Intent(service, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "Audio463069_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertTrue(runner.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !otherFile.exists();
            }
        }));
        assertTrue(service.isCached("http://127.0.0.1/kept.mp3"));
        assertTrue(service.isCached("http://127.0.0.1/merged.mp3"));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, service.getItem("http://127.0.0.1/merged.mp3").downloadState);
        // After the delete, the service reports the merged file as not found.
        assertTrue(AudioCacheService.isFileNotFound(service, "Audio463069_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        String url = server.serveHeld("/other.mp3", 6 * 1024 * 1024, release).url("/other.mp3");
        service.switchCurrentFile("first.dat", false);
        send("DOWNLOAD", url);
        assertTrue(runner.await(runner.received(FileDownloader.BROADCAST_PROGRESS)));
        // The current file is switched while the download is still held, so the finished download
        // must still be recorded against first.dat, where it began.
        service.switchCurrentFile("second.dat", false);
        release.countDown();
        assertTrue(runner.await(runner.received(CACHE_DOWNLOADED)));

        // first.dat is read straight from disk, so the check does not rely on the service's
        // current map.
        CacheItem recorded = AudioCacheMap.load(app.getFileStreamPath("first.dat"), null).getItem(url);
        assertTrue(recorded.cached);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, recorded.downloadState);
        assertEquals(6 * 1024 * 1024, new File(service.getCachedFilePath(recorded.fileName)).length());
        // The item must not leak into second.dat, which is current when the download ends.
        assertFalse(service.hasItem(url));
    }
}
