/*
 * The base class for track lookups that run on AsyncTask. Progress is typed as Object so that
 * subclasses can publish values of mixed types. TagLookup fixes the result to TrackInfo:
 * subclasses only say how to open the track in setSource and how to free it in close.
 * doInBackground reads the tags, and onPostExecute hands them to the listener.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track information lookup, run off the main thread. The asset and file lookups read the
 * track's tags and tell a TrackInfoListener; the stream lookup reads its server's status page.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Object, Result> {

  /** A lookup of a track's tags with MediaMetadataRetriever. */
  abstract static class TagLookup<Params> extends TrackInfoTask<Params, TrackInfo> {

    private final TrackInfoListener listener;

    TagLookup(TrackInfoListener listener) {
      this.listener = listener;
    }

    /** Points the retriever at the track. */
    abstract void setSource(MediaMetadataRetriever retriever, Params track);

    /** Frees what setSource opened. */
    void close(Params track) throws IOException {
    }

    @Override
    protected TrackInfo doInBackground(Params... tracks) {
      // A new retriever is made for each lookup and is always released in the finally block.
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        setSource(retriever, tracks[0]);
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
      } catch (RuntimeException e) {
        return null;
      } finally {
        try {
          // The retriever is released before close, so a source opened by setSource is still valid
          // while the retriever lets go of it.
          retriever.release();
          close(tracks[0]);
        } catch (IOException e) {
          // The track was only read from, so nothing is lost.
        }
      }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
      // This runs on the main thread, so the listener may touch views.
      listener.onTrackInfo(trackInfo);
    }
  }
}
