package com.cyrevik.bukhatir;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric, its host here: a service keeps running
 * once created, a bound client gets the service's own binder, each started service gets its
 * intents, and background work and broadcasts are carried out until the app is idle.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric lists bind requests among started services; the system does not start them
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // a new process: nothing is left from an earlier run
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio24244_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio24244_cache.dat", null);
        // a device's storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background tasks run at once, in order, so that a run can be followed step by step
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(new Intent("com.cyrevik.bukhatir.audio.action.START").setClass(app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Launches the screen as the launcher does and lets the app settle.
     */
    ActivityController<Audio24244> launch() {
        ActivityController<Audio24244> controller = Robolectric.buildActivity(Audio24244.class).setup();
        settle();
        return controller;
    }

    /**
     * The running service of that type, created when it is first needed.
     */
    <T extends Service> T service(Class<T> type) {
        if (!services.containsKey(type)) {
            services.put(type, Robolectric.buildService(type).create().get());
        }

        return type.cast(services.get(type));
    }

    /**
     * Runs every service the app has started, and what they start in turn, and delivers what they
     * post, until nothing is left to do. As on a device, the commands that are waiting reach their
     * services before the services' background work goes on.
     */
    void settle() {
        idleAllLoopers();

        for (List<Intent> started = takeStartedServices(); !started.isEmpty(); started = takeStartedServices()) {
            for (Intent intent : started) {
                service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
            }

            idleAllLoopers();
        }
    }

    private List<Intent> takeStartedServices() {
        List<Intent> started = new ArrayList<>();

        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (!isBindIntent(intent)) {
                started.add(intent);
            }
        }

        return started;
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }

        return false;
    }

    private void bindable(Intent intent) {
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(serviceClass(intent)).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the services' background threads finish their work, then delivers what they posted.
     */
    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }

        shadowOf(Looper.getMainLooper()).idle();
    }
}
