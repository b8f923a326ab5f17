package com.mivorio.dev886230.app1016270;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric: a screen that binds gets the service's own
 * binder, and each started intent reaches its service's onStartCommand. Every data source holds a
 * 30-second track for Robolectric's MediaPlayer.
 */
final class ServiceHost
{
    private final Application app;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost(Application app)
    {
        this.app = app;
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(30000, 100);
            }
        });
        Intent audio = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Destroys the services it made, and drops the cache map they leave behind, so no later test meets them. */
    void close()
    {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Delivers started intents and runs the main thread, its clock going on, until done holds (at most 20 s). */
    void runUntil(BooleanSupplier done) throws Exception
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            deliver();
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /** Delivers every started intent and runs the main thread's queue. */
    void deliver() throws Exception
    {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records a bind as a start too; here a bind goes to a bound service and
            // carries no action or START.
            ComponentName component = intent.getComponent();
            if ((intent.getAction() == null || intent.getAction().equals(AudioService.ACTION_START))
                && (component.getClassName().equals(AudioService.class.getName())
                    || component.getClassName().equals(AudioCacheService.class.getName()))) {
                continue;
            }
            service(Class.forName(component.getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
