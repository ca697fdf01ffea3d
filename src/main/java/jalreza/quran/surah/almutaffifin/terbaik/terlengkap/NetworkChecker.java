/*
 * Answers connectivity questions from a statically held application context. init must run first;
 * until it does, both checks report false.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, and whether on Wi-Fi, from the ConnectivityManager of the context
 * given to init.
 */
public final class NetworkChecker {

  private static Context appContext;

  private NetworkChecker() {
  }

  static void init(Context context) {
    // The application context outlives any activity, so keeping it in a static field holds on to
    // no screen.
    appContext = context.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    if (appContext == null) {
      return null;
    }
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo is null when no network is active, and both checks treat that as
    // offline.
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  public static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  public static boolean isOnWifi() {
    NetworkInfo info = activeNetwork();
    // Mobile data and any other non-Wi-Fi network type give false, even when connected.
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }
}
