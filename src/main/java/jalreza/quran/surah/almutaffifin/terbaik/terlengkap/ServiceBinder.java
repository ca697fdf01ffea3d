/*
 * A Binder that a bound service returns from onBind, so that a client in the same process can
 * reach the service object directly.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the reference is weak so that a client never keeps a
 * destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    // Once the service has been collected, serviceReference.get() returns null, and callers must
    // check for it.
    serviceReference = new WeakReference<>(service);
  }
}
