/*
 * Called on the main thread when a TagLookup ends.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * Told of the tags an asset or file lookup read: none set when the track has none, and null when
 * it can't be read.
 */
public interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
