/*
 * Hands out PendingIntent request codes that are distinct within one process, counting up from
 * 1001.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, for PendingIntents that must not replace one another.
 */
public final class RequestCodes {

  private static final AtomicInteger last = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    // incrementAndGet is atomic, so two threads calling next at once still get different codes.
    return last.incrementAndGet();
  }
}
