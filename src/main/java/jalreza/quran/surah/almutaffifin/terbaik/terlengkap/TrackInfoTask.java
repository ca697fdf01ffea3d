package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track information lookup, run off the main thread. The asset and file lookups read the
 * track's tags and tell a TrackInfoListener; the stream lookup reads its server's status page.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Object, Result> {

  /** The tags the retriever holds; none are set when it holds none. */
  static TrackInfo readTags(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }
}
