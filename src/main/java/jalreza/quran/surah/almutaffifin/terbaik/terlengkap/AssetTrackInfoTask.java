/*
 * Plugs bundled assets into the TagLookup base. The base calls setSource to point the retriever at
 * the asset and close to release the descriptor afterwards.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagLookup<AssetFileDescriptor> {

  public AssetTrackInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
    // An asset lives inside the APK, so the retriever needs the start offset and length within the
    // shared descriptor, not just the descriptor itself.
    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
  }

  @Override
  void close(AssetFileDescriptor descriptor) throws IOException {
    descriptor.close();
  }
}
