/*
 * Stands in for the system's service handling in tests. device() sets up storage, media and
 * background tasks and binds the two audio services. launch() and run() keep idling the main
 * looper and hand each started-service intent to deliver(). deliver() skips intents that are
 * really binds, runs IntentService jobs inline and routes other starts to one kept instance per
 * class. All state is static and is reset by services() whenever the test's application changes,
 * so every access to the map goes through that method.
 */
package net.mivorio.dev341420.app419979;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part for the app under Robolectric: delivers started service intents,
 * connects bindService calls to the real services' binders and idles the main looper.
 */
public final class Host {

    /**
     * One instance per service class, shared by bindable(), service() and deliver(), and reached
     * only through services().
     */
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /** Services whose bind intents carry no action; see deliver(). */
    private static final Set<Class<?>> boundWithoutAction = new HashSet<Class<?>>();
    private static Application owner;
    /** The intent last delivered as a start; see deliver(). */
    private static Intent lastDelivered;
    /**
     * The start id passed to onStartCommand; it is not reset with the other state, so it keeps
     * rising across tests.
     */
    private static int startId;

    private Host() {
    }

    /**
     * The device the audio screens run on: storage is mounted, every sound plays for a second
     * unless a test says otherwise, background tasks run at once, and the player and the download
     * cache answer bindService.
     */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Each task runs on the calling thread, so background work is done before execute returns;
        // anything it posts to the main looper runs at the next idle.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        // The media store takes file paths, as it does for an app that targets API 28; Robolectric's
        // fake one follows scoped storage and refuses them, so inserts are only recorded.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Each action, the null one included, becomes its own bind intent; the null action also
        // marks AudioCacheService, so deliver() skips its action-less intents.
        bindable(AudioService.class, "net.mivorio.dev341420.app419979.audio.action.START",
                "net.mivorio.dev341420.app419979.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
    }

    /** Creates a screen with the given intent (null for none), brings it to the front and runs. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible; run() then handles
        // any service started along the way.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
    }

    /**
     * Creates the one instance of a bound service and connects the bind intents with these actions
     * (null for an intent without one) to its binder.
     */
    public static <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        // services() is called before the loop, so a reset for a new application happens before
        // boundWithoutAction is filled, not after it.
        services().put(serviceClass, service);
        for (String action : actions) {
            if (action == null) {
                boundWithoutAction.add(serviceClass);
            }
            // Built with the action, no data and this service as component, like a screen's
            // bindService intent; onBind is called once per action, and that binder answers this
            // intent.
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
        return service;
    }

    /** The one instance of a bound or started service. */
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Null if no instance of the class was kept in this test's application.
        return serviceClass.cast(services().get(serviceClass));
    }

    /** Idles the main looper and delivers started services until nothing is left to do. */
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            // Idling first runs what is already posted, which may start more services; the loop
            // ends only when a pass finds no started intent left.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    private static void deliver(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Robolectric lists every bindService intent among the started ones. One without an
            // action, to a service bound without one, is such a bind: it starts nothing.
            if (intent.getAction() == null && boundWithoutAction.contains(serviceClass)) {
                return;
            }
            // A screen that starts a service and then binds it with the same intent object
            // gets that object listed twice: the second is the bind.
            if (intent == lastDelivered) {
                return;
            }
            // Set only after both skips, so a bind intent never becomes lastDelivered.
            lastDelivered = intent;
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // One job, handled at once on this thread, as the worker thread would.
                @SuppressWarnings("unchecked")
                IntentService service = Robolectric.buildIntentService(
                        (Class<IntentService>) serviceClass, intent).create().get();
                // getDeclaredMethod finds only a method the class itself declares, so the service
                // class has to override onHandleIntent directly.
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                // Each job gets a fresh IntentService that is created, runs once and is destroyed,
                // so no IntentService is kept in services.
                service.onDestroy();
                return;
            }
            Service service = services().get(serviceClass);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<Service> type = (Class<Service>) serviceClass;
                service = Robolectric.buildService(type, intent).create().get();
                services().put(serviceClass, service);
            }
            // Other services keep one instance, built on their first start if bindable() made
            // none; every start goes to onStartCommand with flags 0 and the next start id.
            service.onStartCommand(intent, 0, ++startId);
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException too, so an exception
            // thrown by onHandleIntent also surfaces here, wrapped.
            throw new IllegalStateException(e);
        }
    }

    /** The services of this test's application; those of an earlier test are dropped. */
    private static Map<Class<?>, Service> services() {
        // Robolectric gives each test its own Application, so an identity check tells a new test
        // apart; a service bound in one test is then not returned by service() in the next.
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            services.clear();
            boundWithoutAction.clear();
            lastDelivered = null;
        }
        return services;
    }
}
