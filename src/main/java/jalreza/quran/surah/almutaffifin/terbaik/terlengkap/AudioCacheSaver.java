package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.IntentService;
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

  @Override
  protected void onHandleIntent(Intent intent) {
    startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
      .setContentTitle(getString(R.string.status_saving_cache))
      .setSmallIcon(android.R.drawable.stat_sys_download_done)
      .build());
    String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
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
    Intent reply = new Intent("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheSaver.broadcast." + result);
    reply.addCategory(Intent.CATEGORY_DEFAULT);
    reply.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    stopForeground(true);
  }
}
