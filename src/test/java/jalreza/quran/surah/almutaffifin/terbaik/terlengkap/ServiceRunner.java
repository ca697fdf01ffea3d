/*
 * One runner is made per test, before anything that talks to services is built. start and pump
 * hand started intents to services kept in a map by class name, and await repeats pump until a
 * condition holds. broadcasts collects every matching local broadcast so tests can look one up
 * later. Start ids rise across all services, and a class's latest id, together with the shadow's
 * stop record, decides when its service is destroyed. bindAudioServices is separate: it registers
 * the two audio services' binders with the application's shadow so the app's binds get them.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the system's service host in tests: delivers every intent the app starts a service
 * with to that service (one instance a class), and records the app's local broadcasts.
 */
final class ServiceRunner {

    /**
     * Keyed by class name; an entry stays until destroyed, so repeated starts reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Package-visible so tests can remove intents they have consumed; the list is kept in arrival
     * order.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each class's latest start id, compared with the id a service passes to stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all classes; the first start gets 1, so 0 never names a start and reads as a
     * stopSelf() without an id.
     */
    private int startId;

    ServiceRunner(String... actions) throws ReflectiveOperationException {
        // The support library keeps one LocalBroadcastManager for the process; each test's
        // application gets a new one, so no receiver of an earlier test hears this one's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent filter rejects an intent carrying a category it lacks, so broadcasts with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Creates the service (onCreate only, no start) on first request; the cast holds because the
     * key is the class's own name.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    void start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component; an intent without one fails here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // A service that stopped itself after an earlier start is destroyed first, so this intent
        // reaches a new instance.
        destroyIfStopped(type);
        service(type);
        ServiceController<? extends Service> controller = services.get(type.getName());
        // e.g. starts of A, then B, then A give A ids 1 and 3 and B id 2.
        lastStartIds.put(type.getName(), ++startId);
        // A stop for an earlier start no longer counts once this one arrives.
        ShadowService shadow = shadowOf(controller.get());
        ReflectionHelpers.setField(shadow, "selfStopped", false);
        // With both reset, destroyIfStopped sees no stop until the service stops again.
        ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        // Flags 0; the id is the one just recorded.
        controller.withIntent(intent).startCommand(0, startId);
        // A service that stops inside onStartCommand is destroyed at once.
        destroyIfStopped(type);
    }

    /**
     * A service that stopped itself, with stopSelf() or with the id of its last start, is destroyed
     * as the system does.
     */
    private void destroyIfStopped(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            int stopId = ReflectionHelpers.getField(shadow, "stopSelfId");
            // stopId 0 means a plain stopSelf(); otherwise only the latest start's id counts, e.g.
            // stopSelf(1) after starts 1 and 3 leaves the service running.
            if (shadow.isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(type.getName()))) {
                destroy(type);
            }
        }
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    void pump() throws ClassNotFoundException {
        Intent next;
        // Starting one service can start others; loop until the shadow's queue of started intents
        // is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(next);
        }
        // Then runs the main looper's queued work, which includes delivering local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; false after ten seconds without it. */
    boolean await(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline; the sleep between pumps gives background threads time to
        // progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The earliest matching broadcast still in the list, or null.
     */
    Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Wraps broadcast() as a condition for await.
     */
    Callable<Boolean> received(final String action) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return broadcast(action) != null;
            }
        };
    }

    /**
     * Creates the audio services and answers the app's binds to them, as the system does; the
     * host's player gives every track the length trackMillis.
     */
    void bindAudioServices(final int trackMillis) {
        // Every data source reports length trackMillis and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(trackMillis, 0);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        String prefix = "jalreza.quran.surah.almutaffifin.terbaik.terlengkap.";
        // The service is created here and its onBind(null) binder is handed back for binds with
        // this action and class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(prefix + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        // Same for AudioService; later starts reach this instance, since it stays in the map.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(prefix + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    /**
     * Removing it first means the next service() or start() for this class creates a new instance.
     */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }
}
