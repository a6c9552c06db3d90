package com.TellaLin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which only records started services: it creates each
 * service the app starts, once, hands it the intents, and waits for the workers.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Destroys every service it created, as Android does when the app stops. */
    void destroy() {
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Hands every recorded start to its service; returns whether there was one. */
    boolean deliver() {
        boolean delivered = false;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; delivered = true) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        return delivered;
    }

    /** Delivers and runs everything until nothing more is started. */
    void settle() {
        do {
            deliver();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowApp.peekNextStartedService() != null);
    }

    /** Settles until the condition holds, for work off the loopers (file deletes); ten seconds at most. */
    void settleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (settle(); !condition.getAsBoolean() && System.currentTimeMillis() < end; settle()) {
            Thread.sleep(10);
        }
    }
}
