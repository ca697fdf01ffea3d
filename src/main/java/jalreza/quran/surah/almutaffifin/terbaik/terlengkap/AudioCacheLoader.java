/*
 * Runs on the IntentService worker thread. It takes the FILENAME extra, reads that file from the
 * app's private files directory into an AudioCacheMap, and publishes the map with
 * AudioCacheService under the same name. The suffix of the reply's action tells the outcome.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files directory and publishes its records with
 * AudioCacheService.putCache, then answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("jalreza.quran.surah.almutaffifin.terbaik.terlengkap.extra.FILENAME");
    String result;
    // A missing or empty name cannot name a file, so it is reported as ERROR without touching
    // storage.
    if (filename == null || filename.length() <= 0) {
      result = "ERROR";
    } else {
      File file = getFileStreamPath(filename);
      if (!file.exists()) {
        result = "FILE_NOT_FOUND";
      } else {
        try {
          // The loaded map gets no DeleteCallback; a read or parse failure becomes ERROR.
          AudioCacheService.putCache(filename, AudioCacheMap.load(file, null));
          result = "LOADED";
        } catch (IOException e) {
          result = "ERROR";
        }
      }
    }
    AudioCacheSaver.reply(this, "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.AudioCacheLoader.broadcast." + result, intent);
  }
}
