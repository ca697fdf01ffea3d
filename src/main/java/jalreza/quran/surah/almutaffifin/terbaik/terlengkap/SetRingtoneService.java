/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the track,
 * folder and sound type from the extras and passes them to setSource. setSource gets the audio as
 * a stream, writes it to the shared folder for that type through the media store, and makes the
 * new entry the default sound for the type. The outcome is sent as a local broadcast that carries
 * all of the request's extras, and a toast is posted to the main thread.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the ringtone (type 1), notification sound (2) or alarm sound (4): the track's file
 * (copied out of the assets, taken from the download cache, or downloaded) is put in the shared
 * sounds folder for its type, entered in the media store and set as the default of that type.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // The extra keys all begin with PREFIX, and the broadcast action names share it too.
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // A request with no type is treated as a ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String sound = soundName(type);
    String result;
    String message;
    try {
      Uri uri = setSound(item, audioFolder, type, sound);
      result = "RINGTONE_SET";
      message = getString(R.string.sound_set, sound, item.title);
      // The URI is added to the request intent itself, because putExtras below copies every extra
      // of that intent into the broadcast.
      intent.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
      message = getString(R.string.unable_to_set_sound, sound);
      intent.putExtra(PREFIX + "ERROR_MESSAGE", message + ": " + e.getMessage());
    }
    // The action is PREFIX followed by RINGTONE_SET or ERROR, so a receiver can match on the
    // action alone.
    Intent broadcast = new Intent(PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    final String toast = message;
    // A toast must be shown from the main thread, and onHandleIntent runs on a worker thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
      }
    });
  }

  private String soundName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private Uri setSound(AudioItem item, String audioFolder, int type, String sound) throws IOException {
    // A live stream has no finite file to copy, so it is rejected before anything is opened.
    if (item.trackType.isStream()) {
      throw new IOException(getString(R.string.unable_to_set_live_stream, sound));
    }
    String name = item.url.substring(item.url.lastIndexOf('/') + 1);
    int query = name.indexOf('?');
    if (query >= 0) {
      name = name.substring(0, query);
    }
    InputStream source;
    if (item.isAsset()) {
      // An asset lives under audioFolder when that folder is non-empty; otherwise item.url is used
      // as the asset path as it is.
      source = getAssets().open((audioFolder != null && audioFolder.length() > 0) ? audioFolder + "/" + item.url : item.url);
    } else {
      // The download cache's copy is used first. Only when that file is missing is the track
      // downloaded into the app cache directory, with audio wanted and text/html refused.
      File cached = new File(new AudioCacheMap(null).createLocalPath(item.url));
      if (!cached.exists()) {
        cached = new File(getCacheDir(), name);
        HttpDownloader.download(item.url, cached, "audio/*", Collections.singletonList("text/html"), null);
      }
      source = new FileInputStream(cached);
    }

    // Only the three types accepted by soundName reach this line, so every type other than
    // ringtone or notification here means alarm.
    String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
      : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
    // Exactly one of the three flags is true, which matches the requested type; IS_MUSIC is false
    // so the sound stays out of music lists.
    values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The media store keeps the file itself; the app writes it through the new entry.
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
      // On Q and later, RELATIVE_PATH places the entry in the shared folder for its type. The
      // bytes are written only after the insert returns a URI.
      uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        // The source is closed here because copy, which would otherwise close it, is never
        // reached.
        source.close();
        throw new IOException(name);
      }
      copy(source, getContentResolver().openOutputStream(uri));
    } else {
      // Before Q, the app writes the file into the public folder itself. It then registers that
      // file's absolute path in the DATA column.
      File directory = Environment.getExternalStoragePublicDirectory(folder);
      if (!directory.isDirectory() && !directory.mkdirs()) {
        source.close();
        throw new IOException(directory.getPath());
      }
      File file = new File(directory, name);
      copy(source, new FileOutputStream(file));
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
      if (uri == null) {
        throw new IOException(file.getPath());
      }
    }
    // This happens only after the copy and insert have both succeeded, so the default is always a
    // finished entry.
    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    return uri;
  }

  /**
   * Copies in 8 KiB blocks until end of stream. The finally block closes the output first and then
   * the input, even when a read or write throws.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
      in.close();
    }
  }
}
