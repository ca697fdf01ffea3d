/*
 * Holds the five tag strings that a TagLookup reads; each one is null when the file lacks that
 * tag.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
  public String title;
  public String artist;
  public String album;
  public String genre;
  public String year;

  public boolean hasTags() {
    // This is false both for a file with no tags and for a TrackInfo that nobody filled.
    return title != null || artist != null || album != null || genre != null || year != null;
  }
}
