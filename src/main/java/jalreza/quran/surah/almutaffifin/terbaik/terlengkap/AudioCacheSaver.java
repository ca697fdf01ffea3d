/*
 * Runs on the IntentService worker thread. It looks up the map that AudioCacheService holds under
 * FILENAME and writes it as JSON to the same name in the app's private files directory. While
 * writing, it runs in the foreground with a notification on the audio_cache channel. It then sends
 * the result as a local broadcast whose action ends in SAVED or ERROR. holdNotification and reply
 * are shared with the loader and the updater.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published for a filename to that file of the app's files
 * directory, and answers SAVED or ERROR with the request's extras. It is started as a foreground
 * service, so it holds a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /** Holds the notification that the cache services show while they write a cache file. */
  static void holdNotification(Service service) {
    // All the cache services use the same notification id, so they share one notification instead
    // of stacking several.
    service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
      .setContentTitle(service.getString(R.string.status_saving_cache))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .build());
  }

  /** Answers request with the action, echoing the request's extras. */
  static void reply(Context context, String action, Intent request) {
    Intent reply = new Intent(action);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    // The reply carries the request's extras, such as FILENAME, back to whoever receives it.
    reply.putExtras(request);
    // Local broadcasts are delivered only inside the app's own process.
    LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    holdNotification(this);
    String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
    // When no map is published for the name, nothing is written and the result stays ERROR.
    AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
    String result = "ERROR";
    if (cacheMap != null) {
      try {
        cacheMap.save(getFileStreamPath(filename));
        result = "SAVED";
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    reply(this, "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast." + result, intent);
    // The argument true also removes the notification, once the reply has been sent.
    stopForeground(true);
  }
}
