package com.Valravia.SoundsRingtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The host's part, which Android does on a device: it creates and starts the services that the
 * app starts, binds the ones it binds, runs background tasks and the loopers, and stands in for
 * the media decoder with a fixed track length.
 */
public class Host {
    /** The length that the stand-in decoder gives every sound. */
    public static final int TRACK_MILLIS = 2000;
    private static final String BIND_ACTION = "com.Valravia.SoundsRingtones.audio.action.START";

    public final Application app = RuntimeEnvironment.getApplication();
    public final PausedExecutorService background = new PausedExecutorService();
    public ActivityController<Audio99640> activity;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Intent, Boolean> delivered = new IdentityHashMap<>();
    private int startId;

    public Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        bindable(AudioService.class, BIND_ACTION,
                service(AudioService.class).getPlayAction());
        bindable(AudioCacheService.class, (String) null);
    }

    /** Creates the service and answers the app's binds to it, with these actions, with its binder. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The running instance of a service, created when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Launches the list screen, as the launcher does, and runs what it asks for. */
    public Audio99640 start() {
        activity = Robolectric.buildActivity(Audio99640.class).setup();
        run();
        return activity.get();
    }

    /** Until nothing is left: starts the services asked for, runs background tasks and the main looper. */
    public void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = background.runAll() > 0;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records binds here too: the audio service's START bind, the cache
                // service's bind, and a rebind with the intent just started. A bind starts nothing.
                if (!isBind(intent) && !delivered.containsKey(intent)) {
                    delivered.put(intent, Boolean.TRUE);
                    deliver(intent);
                }
                busy = true;
            }
        }
    }

    private boolean isBind(Intent intent) {
        return intent.filterEquals(new Intent(BIND_ACTION, null, app, AudioService.class))
                || intent.filterEquals(new Intent(app, AudioCacheService.class));
    }

    private void deliver(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(cls.asSubclass(Service.class));
        ServiceController<? extends Service> controller = services.get(cls);
        controller.withIntent(intent).startCommand(0, ++startId);
        if (service instanceof IntentService) {
            shadowOf(serviceLooper((IntentService) service)).idle();
            // A stopped IntentService is gone; the next request gets a new one, as on a device.
            if (shadowOf(service).isStoppedBySelf()) {
                controller.destroy();
                services.remove(cls);
            }
        }
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the device: the activity is recreated from its saved state and, as Android does for
     * an activity's managed dialogs, each one that showed is dismissed with the old activity and
     * shown again, created and prepared by the new one. Robolectric keeps showDialog's dialogs
     * out of the saved state, so the host does that part here.
     */
    @SuppressWarnings("unchecked")
    public Audio99640 rotate() {
        Map<Integer, Dialog> dialogs;
        try {
            Field field = ShadowActivity.class.getDeclaredField("dialogForId");
            field.setAccessible(true);
            dialogs = new HashMap<>((Map<Integer, Dialog>) field.get(shadowOf(activity.get())));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity.recreate();
        for (Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
            if (dialog.getValue().isShowing()) {
                dialog.getValue().dismiss();
                activity.get().showDialog(dialog.getKey());
            }
        }
        run();
        return activity.get();
    }
}
