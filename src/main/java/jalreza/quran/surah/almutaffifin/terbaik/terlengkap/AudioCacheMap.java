/*
 * Keeps one CacheItem per key, the track URL, in a concurrent map. Setters create a record on
 * first use, while getters never do and return an empty item instead. Downloaded files live under
 * Android/data/<package>/files/audio_cache on external storage, and a record keeps only the file's
 * name, so getLocalPath rebuilds the full path from the directory. save and load turn the whole
 * map into one JSON object keyed by URL; each member holds cached, fileName, downloadState,
 * progress and position.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records by track URL. The downloaded files lie in one cache directory on external
 * storage; a record keeps its file's name there. The records are written to and read from a
 * cache file as one JSON object.
 */
public class AudioCacheMap {

  /** Told whether the local file of a record could be deleted. */
  public interface DeleteCallback {
    void onDeleted(String fromPath, String toPath, boolean deleted);
  }

  /** A map that stands for no cache; it is never given listeners. */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  /**
   * ConcurrentHashMap rejects null keys, so a setter called with a null key throws
   * NullPointerException.
   */
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

  /**
   * This field is public and is read once per setStatus call, so it can be swapped at any time.
   */
  public AudioCacheController.StatusListener statusListener;
  public DeleteCallback deleteCallback;

  public AudioCacheMap(DeleteCallback deleteCallback) {
    this.deleteCallback = deleteCallback;
  }

  /**
   * Returns the existing record or stores a fresh one, so the setters always have a record to
   * write and hasItem is true from then on.
   */
  private CacheItem record(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  public boolean hasItem(String key) {
    // Null is answered false here instead of being passed to the map, which does not accept null
    // keys.
    return key != null && items.containsKey(key);
  }

  /** The record of key, or an empty one when there is none. */
  public CacheItem getItem(String key) {
    // A null or absent key gives CacheItem.empty(), so callers can read its fields without
    // checking for null.
    CacheItem item = key == null ? null : items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public boolean isCached(String key) {
    return getItem(key).cached;
  }

  public void setCached(String key, boolean cached) {
    record(key).cached = cached;
  }

  public CacheItem.DownloadState getDownloadState(String key) {
    return getItem(key).downloadState;
  }

  public void setStatus(String key, CacheItem.DownloadState status) {
    // The state is stored before the listener is told, so a listener that reads the map sees the
    // new value.
    record(key).downloadState = status;
    // The field is copied to a local so the null check and the call use the same listener, even if
    // another one is set in between.
    AudioCacheController.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public void setProgress(String key, int progress) {
    record(key).progress = progress;
  }

  public void setPosition(String key, int position) {
    record(key).position = position;
  }

  /** The directory that downloaded files are kept in. */
  public String getDirectory() {
    // Built again on every call from the external storage root and the package name of this class.
    return new File(Environment.getExternalStorageDirectory(),
      "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
  }

  /** Full path of the record's file, or "" when it has none. */
  public String getLocalPath(String key) {
    String fileName = getItem(key).fileName;
    // A null or empty file name gives "", so callers must check for it before using the result as
    // a path.
    if (fileName == null || fileName.length() <= 0) {
      return "";
    }
    return new File(getDirectory(), fileName).getPath();
  }

  public void setLocalPath(String key, String path) {
    // Only the last path element is kept. A file saved in another directory is later looked for in
    // getDirectory().
    record(key).fileName = new File(path).getName();
  }

  /**
   * The path a download of url is stored at: a name made from the URL's hash, keeping the
   * extension of the URL's last segment.
   */
  public String createLocalPath(String url) {
    String name = url;
    int query = name.indexOf('?');
    if (query >= 0) {
      name = name.substring(0, query);
    }
    name = name.substring(name.lastIndexOf('/') + 1);
    int dot = name.lastIndexOf('.');
    // dot > 0, so a name whose only dot comes first, such as ".ogg", gets no extension, and
    // neither does a name with no dot.
    String extension = dot > 0 ? name.substring(dot) : "";
    // toHexString writes a negative hash as unsigned hex, so names never contain a minus sign.
    // URLs that share a hashCode and an extension get the same path.
    return new File(getDirectory(), Integer.toHexString(url.hashCode()) + extension).getPath();
  }

  /** Takes every record of other, replacing this map's record of the same key. */
  public void merge(AudioCacheMap other) {
    for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
      // Each record is stored through copy(). Records whose keys are not in other stay as they
      // are.
      items.put(entry.getKey(), entry.getValue().copy());
    }
  }

  public void save(File file) throws IOException {
    // The whole JSON object is built in memory before the file is opened, so a JSON failure leaves
    // the existing file untouched.
    JSONObject root = new JSONObject();
    try {
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        JSONObject record = new JSONObject();
        record.put("cached", item.cached);
        record.put("fileName", item.fileName);
        // The state is stored by its enum name, and load reads it back with valueOf, so renaming a
        // DownloadState constant makes older files fail to load.
        record.put("downloadState", item.downloadState.name());
        record.put("progress", item.progress);
        record.put("position", item.position);
        root.put(entry.getKey(), record);
      }
    } catch (JSONException e) {
      // JSON errors are raised as IOException, so callers deal with a single exception type.
      throw new IOException(e.getMessage());
    }
    // FileOutputStream truncates the file, and the close in finally runs even when the write
    // fails.
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(root.toString().getBytes(UTF_8));
    } finally {
      out.close();
    }
  }

  public static AudioCacheMap load(File file, DeleteCallback deleteCallback) throws IOException {
    // The buffer is sized from the file's length, cast to int.
    byte[] data = new byte[(int) file.length()];
    InputStream in = new FileInputStream(file);
    try {
      int read = 0;
      // read may return fewer bytes than requested, hence the loop. A return of -1 means the file
      // ended early, and the rest of the buffer stays zero.
      while (read < data.length) {
        int count = in.read(data, read, data.length - read);
        if (count < 0) {
          break;
        }
        read += count;
      }
    } finally {
      in.close();
    }
    AudioCacheMap map = new AudioCacheMap(deleteCallback);
    try {
      // Each member of the root object is one record. All five fields are required, so a record
      // missing any of them fails the whole load.
      JSONObject root = new JSONObject(new String(data, UTF_8));
      Iterator<String> keys = root.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        JSONObject record = root.getJSONObject(key);
        CacheItem item = new CacheItem();
        item.cached = record.getBoolean("cached");
        item.fileName = record.getString("fileName");
        // valueOf throws IllegalArgumentException for an unknown name, which is caught below.
        item.downloadState = CacheItem.DownloadState.valueOf(record.getString("downloadState"));
        item.progress = record.getInt("progress");
        item.position = record.getInt("position");
        map.items.put(key, item);
      }
    } catch (JSONException | IllegalArgumentException e) {
      // One bad record aborts the load, and no partial map is returned.
      throw new IOException(e.getMessage());
    }
    return map;
  }
}
