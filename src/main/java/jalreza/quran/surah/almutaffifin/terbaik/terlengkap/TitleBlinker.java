/*
 * Repeats a step on the main thread. Posting task to handler starts it;
 * handler.removeCallbacks(task) stops it.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every interval on the main thread once posted, until its callbacks are removed.
 */
public class TitleBlinker {

  public final Handler handler = new Handler(Looper.getMainLooper());
  public final long interval = 500;
  public boolean running;
  public final Runnable task;

  public TitleBlinker(final Runnable step) {
    task = new Runnable() {
      @Override
      public void run() {
        step.run();
        // The task posts itself again after each step, so it keeps running every 500 ms until its
        // callbacks are removed.
        handler.postDelayed(this, interval);
      }
    };
  }
}
