/*
 * A plain value object holding what a stream's status page reports. Lookups that find nothing all
 * share the single EMPTY instance.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * What a stream's status page tells: whether the stream is up, its listeners, its bitrate and the
 * title of what it plays now.
 */
public class LoadResult {

  /**
   * Every call to empty() returns this same object, so changing one of its fields would change
   * every empty result.
   */
  private static final LoadResult EMPTY = new LoadResult();

  /** Non-zero while the stream is on air. */
  public int status;
  public int listeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  /**
   * Package-private and starts as an empty string, so getTitle returns null only if code in this
   * package sets it to null.
   */
  String title = "";

  /** The one result of a lookup that found nothing. */
  public static LoadResult empty() {
    return EMPTY;
  }

  public String getTitle() {
    return title;
  }
}
