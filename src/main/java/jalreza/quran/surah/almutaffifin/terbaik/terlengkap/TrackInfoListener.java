package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * Told of the tags an asset or file lookup read: null when the track has none or can't be read.
 */
public interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
