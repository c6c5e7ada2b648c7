package com.selberia.radioIndramayu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part that Robolectric leaves out: it creates the services that the app starts or binds
 * (as the manifest names them), delivers their intents, hands over the audio service's binder, and
 * gives MediaPlayer media info for whatever source the app opens.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() {
        AudioService audio = (AudioService) service(new Intent(app, AudioService.class));
        ComponentName name = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, audio.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    /**
     * Starts the manifest's launcher activity as the launcher would, and runs until it is idle.
     */
    Radio168512 launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Radio168512 activity = (Radio168512) Robolectric.buildActivity(launcher, intent).setup().get();
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The running instance of the service that intent names, created on first use.
     */
    Service service(Intent intent) {
        ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(intent.getComponent().getClassName(), controller);
        }
        return controller.get();
    }

    /**
     * Delivers one intent to its service; an IntentService's worker finishes it before this
     * returns, and a service that stopped itself is destroyed.
     */
    void deliver(Intent intent) {
        Service service = service(intent);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(intent.getComponent().getClassName()).destroy();
            }
        }
    }

    /**
     * Runs the main looper and delivers started services' intents until neither has work.
     */
    void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            deliver(intent);
        }
    }

    /**
     * Pumps until the condition holds, for work on other threads; fails after ten seconds.
     */
    void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached");
            Thread.sleep(20);
            pump();
        }
    }
}
