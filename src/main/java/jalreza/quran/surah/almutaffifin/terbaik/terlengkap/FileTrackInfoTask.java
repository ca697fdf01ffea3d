package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, local or on a web server.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

  private final TrackInfoListener listener;

  public FileTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      String url = urls[0];
      if (url.startsWith("http://") || url.startsWith("https://")) {
        retriever.setDataSource(url, new HashMap<String, String>());
      } else {
        retriever.setDataSource(url);
      }
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing is left to read.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    listener.onTrackInfo(trackInfo);
  }
}
