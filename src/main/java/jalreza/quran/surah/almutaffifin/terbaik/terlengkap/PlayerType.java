/*
 * Lists the ways tracks can be played; streaming is the only one.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * How the audio screen's tracks are played.
 */
public enum PlayerType {
  STREAM
}
