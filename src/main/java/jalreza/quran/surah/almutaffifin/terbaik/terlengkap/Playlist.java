/*
 * Keeps an ordered list of AudioItem tracks with a current index, repeat and shuffle modes. next
 * and previous both walk the order that playOrder builds, which is the list order or a stored
 * shuffle order. Three nested helpers produce playlists. PlaylistBuilder builds from fields set on
 * it. PlaylistExpander builds from parallel track arrays and can be cancelled from another thread.
 * PlaylistLoader reads and writes a JSON file, and the public constructor copies the playlist it
 * read.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, the order it is played in and how it repeats.
 */
public class Playlist {

  public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
  }

  public enum UpdatePolicy {
    AUTOMATIC
  }

  /** MANUAL is a move the listener asks for; AUTOMATIC is the move at a track's end. */
  public enum AdvanceType {
    MANUAL,
    AUTOMATIC
  }

  /**
   * Named explicitly so that saving and loading use the same encoding whatever the device default
   * is.
   */
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  public String id;
  public String name;
  public String title;
  public String description;
  public String summary;
  public String category;
  public String source;
  public String audioFolder;
  public List<AudioItem> items;
  /**
   * Indexes into items, in play order, for SHUFFLE mode. It is null until first needed and
   * replaced whenever its size no longer matches items.
   */
  public List<Integer> shuffleOrder;
  public long timestamp;
  /**
   * Shown by the adapter. It is neither written to the JSON file nor copied by copyFrom, so a
   * loaded or copied playlist starts Stopped.
   */
  public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
  public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;

  /**
   * -1 means there is no current track. setCurrentIndex doesn't check the range, so getItem and
   * getCurrentItem return null for any out-of-range value.
   */
  private int currentIndex = -1;

  private Playlist() {
  }

  /** The playlist that loader read. */
  public Playlist(PlaylistLoader loader, Context context, byte flags) {
    // copyFrom takes the lists by reference, so this playlist and the loader's share the same
    // items and shuffleOrder lists.
    copyFrom(loader.playlist);
  }

  /** Comparisons of playlists need no set-up; callers mark where one begins. */
  public static void beginCompare() {
  }

  /** Whether the playlist is built again from the track arrays, rather than only once. */
  public static boolean isExpandable(Context context) {
    return context.getResources().getBoolean(R.bool.playlist_expandable);
  }

  private void copyFrom(Playlist other) {
    id = other.id;
    name = other.name;
    title = other.title;
    description = other.description;
    summary = other.summary;
    category = other.category;
    source = other.source;
    audioFolder = other.audioFolder;
    items = other.items;
    shuffleOrder = other.shuffleOrder;
    timestamp = other.timestamp;
    repeatMode = other.repeatMode;
    playlistMode = other.playlistMode;
    updatePolicy = other.updatePolicy;
    currentIndex = other.currentIndex;
  }

  /** The same list, perhaps in another object: the ids agree. */
  public boolean matches(Playlist other) {
    // Two playlists whose ids are both null also match.
    return other != null && EqualityHelper.areEqual(id, other.id);
  }

  public int size() {
    return items == null ? 0 : items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUrl(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.url;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public boolean isCurrentIndex(int index) {
    // -1 is never current, even while currentIndex is also -1.
    return index != -1 && index == currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /** A new random order of all tracks. */
  public void shuffle() {
    // Collections.shuffle uses its own default random source, so each call gives a fresh order,
    // for example [2, 0, 1] for three tracks.
    List<Integer> order = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      order.add(i);
    }
    Collections.shuffle(order);
    shuffleOrder = order;
  }

  /** The tracks in the order they play: the shuffle order in SHUFFLE mode, else the list's. */
  private List<Integer> playOrder() {
    if (playlistMode == PlaylistMode.SHUFFLE) {
      // A stale order would skip or misplace tracks (for example, three entries after a fourth
      // track was added), so it is rebuilt.
      if (shuffleOrder == null || shuffleOrder.size() != size()) {
        shuffle();
      }
      return shuffleOrder;
    }
    // SEQUENTIAL builds the identity order 0 to size-1 afresh on each call.
    List<Integer> order = new ArrayList<>(size());
    for (int i = 0; i < size(); i++) {
      order.add(i);
    }
    return order;
  }

  /**
   * Moves to the track after the current one. At a track's end ONE_TRACK stays on it; past the last
   * track ALL_TRACKS starts again at the first. False when there is no track to move to.
   */
  public boolean next(AdvanceType advanceType) {
    if (size() == 0) {
      return false;
    }
    // Repeating one track applies only at a track's end; a MANUAL next still moves on.
    if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    List<Integer> order = playOrder();
    // indexOf gives -1 when there is no current track, so the move lands on position 0, the first
    // track of the play order.
    int position = order.indexOf(currentIndex) + 1;
    // Worked case: three tracks, sequential, current index 2. Position 3 is past the end, so OFF
    // and ONE_TRACK return false and leave the index unchanged, while ALL_TRACKS wraps to 0.
    if (position >= order.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * Moves to the track before the current one; before the first track ALL_TRACKS goes to the last.
   * False when there is no track to move to.
   */
  public boolean previous() {
    if (size() == 0) {
      return false;
    }
    List<Integer> order = playOrder();
    // With no current track, indexOf gives -1 and position becomes -2, which takes the branch
    // below.
    int position = order.indexOf(currentIndex) - 1;
    if (position < 0) {
      // From the first track, OFF and ONE_TRACK return false. ALL_TRACKS, or having no valid
      // current track, goes to the last track in play order.
      if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
        return false;
      }
      position = order.size() - 1;
    }
    currentIndex = order.get(position);
    return true;
  }

  /** Builds a playlist from the fields set on it. */
  public static class PlaylistBuilder {

    public enum BuildStage {
      PENDING,
      BUILDING,
      FINISHED,
      CANCELLED
    }

    public String id;
    public String path;
    public List<AudioItem> items;
    public long timestamp;
    public BuildStage buildStage = BuildStage.PENDING;
    public UpdatePolicy updatePolicy = UpdatePolicy.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    public PlaylistBuilder(Context context) {
    }

    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = id;
      // The path becomes the playlist's source; name and the other text fields stay null.
      playlist.source = path;
      // A missing list becomes an empty one, so size and the move methods work on a fresh
      // playlist.
      playlist.items = items != null ? items : new ArrayList<AudioItem>();
      playlist.timestamp = timestamp;
      playlist.updatePolicy = updatePolicy;
      playlist.playlistMode = playlistMode;
      playlist.repeatMode = repeatMode;
      return playlist;
    }
  }

  /** Builds a playlist from the four track arrays: files, titles, descriptions and track types. */
  public static class PlaylistExpander {

    public enum BuildStage {
      PENDING,
      BUILDING,
      FINISHED,
      CANCELLED
    }

    /**
     * Volatile so that a cancel called from another thread is seen by a running addTracks loop.
     */
    public volatile BuildStage stage = BuildStage.PENDING;
    private final String id;
    private final String name;
    public String title;
    public String description;
    public String summary;
    public String category;
    private final List<AudioItem> items = new ArrayList<>();

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds a track for each file; arrays of unequal length add none. */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // Once cancelled, further calls add nothing.
      if (stage == BuildStage.CANCELLED) {
        return this;
      }
      stage = BuildStage.BUILDING;
      // The arrays are read in step by index, so one array of a different length would pair the
      // wrong title or type with a file. In that case the whole call is skipped, though the stage
      // still becomes BUILDING.
      if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
        for (int i = 0; i < files.length && stage != BuildStage.CANCELLED; i++) {
          AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
          builder.url = files[i];
          builder.title = titles[i];
          builder.description = descriptions[i];
          // valueOf throws IllegalArgumentException for a name that isn't a TrackType constant,
          // and the tracks added before it remain.
          builder.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
          items.add(builder.build());
        }
      }
      return this;
    }

    /** The playlist, or null once cancelled. */
    public Playlist build() {
      if (stage == BuildStage.CANCELLED) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.title = title;
      playlist.description = description;
      playlist.summary = summary;
      playlist.category = category;
      // A copy, so later addTracks calls don't change a playlist that has already been built.
      playlist.items = new ArrayList<>(items);
      // The timestamp is the moment of building.
      playlist.timestamp = System.currentTimeMillis();
      stage = BuildStage.FINISHED;
      return playlist;
    }

    public void cancel() {
      stage = BuildStage.CANCELLED;
    }

    public boolean isCancelled() {
      return stage == BuildStage.CANCELLED;
    }
  }

  /** Reads a playlist from, and writes one to, a JSON file of the app's files directory. */
  public static class PlaylistLoader {

    public enum LoaderState {
      PENDING,
      LOADING,
      SAVING,
      FINISHED,
      FAILED,
      CANCELLED
    }

    /**
     * Volatile so that another thread can set CANCELLED and have load stop between reads.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the file read was written. */
    public long savedAtMillis;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    /** A loader that writes playlist. */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it can't be read as a playlist
     */
    public void load(Context context, String filename) throws IOException {
      state = LoaderState.LOADING;
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      // openFileInput reads from the app's private files directory and throws
      // FileNotFoundException when no file has that name.
      InputStream in = context.openFileInput(filename);
      try {
        byte[] buffer = new byte[8192];
        int count;
        // Cancellation is checked after each read of up to 8 KB.
        while ((count = in.read(buffer)) != -1 && !isCancelled()) {
          data.write(buffer, 0, count);
        }
      } finally {
        in.close();
      }
      // A cancelled load returns quietly: no exception is thrown, state stays as the canceller set
      // it, and playlist is unchanged.
      if (isCancelled()) {
        return;
      }
      try {
        // The file is expected to hold one object with savedAtMillis and playlist keys, the form
        // that write produces.
        JSONObject root = new JSONObject(new String(data.toByteArray(), UTF_8));
        savedAtMillis = root.getLong("savedAtMillis");
        playlist = fromJson(root.getJSONObject("playlist"));
        state = LoaderState.FINISHED;
      } catch (JSONException | IllegalArgumentException e) {
        state = LoaderState.FAILED;
        throw new IOException(e.getMessage());
      }
    }

    public void write(DataOutputStream out) throws IOException {
      try {
        JSONObject root = new JSONObject();
        // Records the moment of writing; load reads it back into savedAtMillis.
        root.put("savedAtMillis", System.currentTimeMillis());
        root.put("playlist", toJson(playlist));
        out.write(root.toString().getBytes(UTF_8));
      } catch (JSONException e) {
        throw new IOException(e.getMessage());
      }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject();
      // Android's JSONObject.put drops a key whose value is null, so null text fields are left out
      // and come back as null through optString.
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("title", playlist.title);
      json.put("description", playlist.description);
      json.put("summary", playlist.summary);
      json.put("category", playlist.category);
      json.put("source", playlist.source);
      json.put("audioFolder", playlist.audioFolder);
      json.put("timestamp", playlist.timestamp);
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("playlistMode", playlist.playlistMode.name());
      json.put("updatePolicy", playlist.updatePolicy.name());
      json.put("currentIndex", playlist.currentIndex);
      JSONArray items = new JSONArray();
      for (int i = 0; i < playlist.size(); i++) {
        AudioItem item = playlist.items.get(i);
        JSONObject track = new JSONObject();
        track.put("url", item.url);
        track.put("title", item.title);
        track.put("description", item.description);
        track.put("trackType", item.trackType.name());
        track.put("album", item.album);
        track.put("albumArtist", item.albumArtist);
        track.put("year", item.year);
        items.put(track);
      }
      json.put("items", items);
      // Left out while no shuffle order exists. fromJson then leaves it null, and playOrder makes
      // a new one when it is needed.
      if (playlist.shuffleOrder != null) {
        json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
      }
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = json.optString("id", null);
      playlist.name = json.optString("name", null);
      playlist.title = json.optString("title", null);
      playlist.description = json.optString("description", null);
      playlist.summary = json.optString("summary", null);
      playlist.category = json.optString("category", null);
      playlist.source = json.optString("source", null);
      playlist.audioFolder = json.optString("audioFolder", null);
      // Unlike the optional text fields, the timestamp, the three modes, currentIndex, items and
      // each trackType are required, and a missing one fails the whole load.
      playlist.timestamp = json.getLong("timestamp");
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
      playlist.updatePolicy = UpdatePolicy.valueOf(json.getString("updatePolicy"));
      playlist.currentIndex = json.getInt("currentIndex");
      JSONArray items = json.getJSONArray("items");
      playlist.items = new ArrayList<>(items.length());
      for (int i = 0; i < items.length(); i++) {
        JSONObject track = items.getJSONObject(i);
        AudioItem item = new AudioItem();
        item.url = track.optString("url", null);
        item.title = track.optString("title", null);
        item.description = track.optString("description", null);
        item.trackType = AudioItem.TrackType.valueOf(track.getString("trackType"));
        item.album = track.optString("album", null);
        item.albumArtist = track.optString("albumArtist", null);
        item.year = track.optString("year", null);
        playlist.items.add(item);
      }
      JSONArray order = json.optJSONArray("shuffleOrder");
      if (order != null) {
        playlist.shuffleOrder = new ArrayList<>(order.length());
        for (int i = 0; i < order.length(); i++) {
          playlist.shuffleOrder.add(order.getInt(i));
        }
      }
      return playlist;
    }
  }
}
