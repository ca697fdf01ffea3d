/*
 * Compares two objects that may be null without throwing a NullPointerException.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * Null-safe equality.
 */
public final class EqualityHelper {

  private EqualityHelper() {
  }

  /** True when both are null or a equals b. */
  public static boolean areEqual(Object a, Object b) {
    // For example, areEqual("x", null) is false because "x".equals(null) is false.
    return (a == null) ? (b == null) : a.equals(b);
  }
}
