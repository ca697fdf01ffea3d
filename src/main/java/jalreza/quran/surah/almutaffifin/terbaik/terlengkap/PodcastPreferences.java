/*
 * Reads the chosen player type from the settings that the audio screen stores privately. If no
 * type was ever saved, it returns STREAM.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;

/**
 * The listener's playback settings.
 */
public final class PodcastPreferences {

  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    // valueOf throws IllegalArgumentException when the stored name matches no PlayerType constant.
    return PlayerType.valueOf(context.getSharedPreferences("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioActivity",
      Context.MODE_PRIVATE).getString("PlayerType", PlayerType.STREAM.name()));
  }
}
