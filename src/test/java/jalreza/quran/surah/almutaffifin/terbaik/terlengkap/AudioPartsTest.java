/*
 * Robolectric tests for two pieces the audio screen relies on: the stream status lookup and the
 * ringtone service. The lookup is run on a URL from a local test server, and the status page that
 * server returns decides the outcome: the parsed fields, or the empty result plus a status message
 * and code. The ringtone service is run through ServiceRunner, and its outcome is read from the
 * broadcasts it sends. Each ringtone type gets its own round, and the test compares the stored
 * sound with the bundled asset byte for byte in length.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio screen's parts: the stream status lookup and the ringtone service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPartsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an AudioItem with the given URL, title and type, and derives a description from the
     * title, so each test needs only one line per track.
     */
    private static AudioItem track(String url, String title, AudioItem.TrackType type) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.url = url;
        builder.title = title;
        builder.description = title + " description";
        builder.trackType = type;
        return builder.build();
    }

    /**
     * Records what the lookup reports: the loaded result through onLoaded and any status message
     * and code through onStatus. The fields stay null or zero until a callback arrives, and await
     * relies on that.
     */
    private static final class StreamResult implements StreamTrackInfoTask.LoadListener {
        LoadResult result;
        String message;
        int code;

        @Override
        public void onLoaded(LoadResult loadResult) {
            result = loadResult;
        }

        @Override
        public void onStatus(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    /**
     * Starts the lookup and then polls until a result arrives or ten seconds pass. Idling the main
     * looper on each turn lets the task deliver its callback on the main thread, and the 10 ms
     * sleep leaves time for its background work. After a timeout it returns null.
     */
    private static LoadResult await(final StreamResult listener, String url) throws Exception {
        new StreamTrackInfoTask(listener).execute(url);
        long deadline = System.currentTimeMillis() + 10000;
        while (listener.result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return listener.result;
    }

    @Test
    public void streamLookupReadsTheStatusPageAndReportsABadOne() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // The lookup reads /7.html rather than the /stream path it is given. Its
            // comma-separated fields map in order to listeners 12, status 1, peak 40, max 100,
            // unique 10 and bitrate 128. Everything after the sixth comma is the title, so "Song,
            // with comma" keeps its comma.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,10,128,Song, with comma</body></html>");
            StreamResult good = new StreamResult();
            LoadResult result = await(good, server.url("/stream"));
            assertEquals(12, result.listeners);
            assertEquals(1, result.status);
            assertEquals(40, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(10, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Song, with comma", result.getTitle());
            assertNull(good.message);
        }
        try (TestHttpServer server = new TestHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>down for maintenance</body></html>");
            StreamResult bad = new StreamResult();
            // Text that does not parse gives the shared empty result, and the status carries the
            // stream URL with code -3.
            assertSame(LoadResult.empty(), await(bad, server.url("/stream")));
            assertEquals(server.url("/stream"), bad.message);
            assertEquals(-3, bad.code);

            StreamResult missing = new StreamResult();
            // Nothing is serving on this local port, so the connection fails and the status code
            // is -1 instead of -3.
            assertSame(LoadResult.empty(), await(missing, "http://127.0.0.1:9/stream"));
            assertEquals(-1, missing.code);
        }
    }

    @Test
    public void ringtoneServiceSetsEachSoundTypeAndRefusesAStream() throws Exception {
        final String prefix = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.";
        ServiceRunner runner = new ServiceRunner(prefix + "RINGTONE_SET", prefix + "ERROR");
        AudioItem asset = track("verses_7_17.wav", "Verses 7 to 17", AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Clearing the broadcasts before each round means received and broadcast can only see
            // the RINGTONE_SET sent for this type, not one from an earlier round.
            runner.broadcasts.clear();
            runner.start(new Intent(app, SetRingtoneService.class).putExtra(prefix + "AUDIO_ITEM", asset)
                    .putExtra(prefix + "AUDIO_FOLDER", "Audio463069").putExtra(prefix + "RINGTONE_TYPE", types[i]));
            assertTrue(runner.await(runner.received(prefix + "RINGTONE_SET")));
            Uri uri = Uri.parse(runner.broadcast(prefix + "RINGTONE_SET").getStringExtra(prefix + "RINGTONE_URI"));
            // The service stores the copied sound as the system default for that type, and the URI
            // it broadcasts is that same default.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            InputStream copy = app.getContentResolver().openInputStream(uri);
            int length = 0;
            // The copy is counted one byte at a time so its length can be compared with the
            // asset's length in the audio folder.
            while (copy.read() != -1) {
                length++;
            }
            assertEquals(app.getAssets().openFd("Audio463069/verses_7_17.wav").getLength(), length);
            copy.close();
        }

        // A STREAM item cannot be copied into a sound file, so the service broadcasts ERROR with a
        // message instead of RINGTONE_SET.
        runner.start(new Intent(app, SetRingtoneService.class)
                .putExtra(prefix + "AUDIO_ITEM", track("http://127.0.0.1:9/live", "Live", AudioItem.TrackType.STREAM))
                .putExtra(prefix + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        assertTrue(runner.await(runner.received(prefix + "ERROR")));
        assertNotNull(runner.broadcast(prefix + "ERROR").getStringExtra(prefix + "ERROR_MESSAGE"));
    }
}
