/*
 * Tells the shared tag lookup how to open its source, either as a network URL or as a local path.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file, local or on a web server.
 */
public class FileTrackInfoTask extends TrackInfoTask.TagLookup<String> {

  public FileTrackInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, String url) {
    // The prefix test is case-sensitive. Web URLs go through the overload that takes request
    // headers (none here), and anything else is opened as a file path.
    if (url.startsWith("http://") || url.startsWith("https://")) {
      retriever.setDataSource(url, new HashMap<String, String>());
    } else {
      retriever.setDataSource(url);
    }
  }
}
