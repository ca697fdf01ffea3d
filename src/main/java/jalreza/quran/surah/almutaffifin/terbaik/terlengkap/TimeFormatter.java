/*
 * Formats play positions for the controls.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import java.util.Locale;

/**
 * Play times as the controls show them.
 */
public final class TimeFormatter {

  private TimeFormatter() {
  }

  /** Milliseconds as m:ss, for example 83000 as 1:23. */
  public static String format(int millis) {
    int seconds = Math.max(millis, 0) / 1000;
    // Minutes do not wrap into hours, so 3,600,000 ms gives 60:00; negative input is clamped to
    // 0:00.
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
