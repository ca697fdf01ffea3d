package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

  private final TrackInfoListener listener;

  public AssetTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      AssetFileDescriptor descriptor = descriptors[0];
      retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
        descriptors[0].close();
      } catch (IOException e) {
        // Closing a descriptor that was only read from loses nothing.
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo trackInfo) {
    listener.onTrackInfo(trackInfo);
  }
}
