/*
 * Describes one playlist track by its URL, display texts and TrackType, and travels between
 * components as a Parcelable. same() matches loosely, comparing trimmed URLs without regard to
 * case, while equals() compares every field; hashCode uses only the URL, so equal items hash
 * alike. The track type decides how other code treats the track: asset tracks are not shared by
 * URL, and only remote tracks can be cached.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from and what is known of it.
 */
public class AudioItem implements Parcelable {

  /** Where a track comes from; the names are those of the track type arrays. */
  public enum TrackType {
    /** A file bundled in the app's assets. */
    ASSET,
    /** A file on a server, which can be downloaded into the cache. */
    REMOTE,
    /** A live stream, which is only ever streamed. */
    STREAM;

    public boolean isStream() {
      return this == STREAM;
    }
  }

  public String url;
  public String title;
  public String description;
  public TrackType trackType;
  public String album;
  public String albumArtist;
  public String year;

  /** A placeholder for no track: it has no URL. */
  public static AudioItem none() {
    AudioItem item = new AudioItem();
    item.title = "";
    item.trackType = TrackType.REMOTE;
    return item;
  }

  /** The URL without surrounding white space or a trailing slash. */
  public static String trimUrl(String url) {
    String trimmed = url.trim();
    // Every trailing slash is removed, not just one, so a URL made only of slashes ends up empty.
    while (trimmed.endsWith("/")) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed;
  }

  /** Whether a and b are the same track: both missing, or the same trimmed URL in any case. */
  public static boolean same(AudioItem a, AudioItem b) {
    if (a == null || b == null) {
      // Two nulls count as the same track; a single null never matches.
      return a == b;
    }
    if (a.url == null || b.url == null) {
      // A missing URL matches only another missing URL.
      return a.url == b.url;
    }
    return trimUrl(a.url).equalsIgnoreCase(trimUrl(b.url));
  }

  public boolean isAsset() {
    return trackType == TrackType.ASSET;
  }

  public boolean isCacheable() {
    return trackType == TrackType.REMOTE;
  }

  /** A shared track names its URL unless it is bundled with the app. */
  public boolean shouldShareUrl() {
    return !isAsset();
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof AudioItem)) {
      return false;
    }
    AudioItem item = (AudioItem) other;
    return EqualityHelper.areEqual(url, item.url) && EqualityHelper.areEqual(title, item.title)
        && EqualityHelper.areEqual(description, item.description) && trackType == item.trackType
        && EqualityHelper.areEqual(album, item.album) && EqualityHelper.areEqual(albumArtist, item.albumArtist)
        && EqualityHelper.areEqual(year, item.year);
  }

  @Override
  public int hashCode() {
    // Only url feeds the hash, and equal items share their url, so they hash alike; a null url
    // hashes to 0.
    return url == null ? 0 : url.hashCode();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Fields are written in the exact order that createFromParcel reads them; changing one side
    // alone mixes up the fields.
    out.writeString(url);
    out.writeString(title);
    out.writeString(description);
    // The type travels as its name and is read back with valueOf, and a null type stays null.
    out.writeString(trackType == null ? null : trackType.name());
    out.writeString(album);
    out.writeString(albumArtist);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.url = in.readString();
      item.title = in.readString();
      item.description = in.readString();
      String type = in.readString();
      item.trackType = type == null ? null : TrackType.valueOf(type);
      item.album = in.readString();
      item.albumArtist = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };

  /** Builds a track from the fields set on it. */
  public static class AudioItemBuilder {
    public String url;
    public String title;
    public String description;
    public TrackType trackType;

    /**
     * The builder sets only four fields, so album, albumArtist and year stay null.
     */
    public AudioItem build() {
      AudioItem item = new AudioItem();
      item.url = url;
      item.title = title;
      item.description = description;
      item.trackType = trackType;
      return item;
    }
  }
}
