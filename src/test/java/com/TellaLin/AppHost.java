/*
 * Drives Robolectric for the tests. service() keeps one created controller per class name, and
 * deliver() pulls recorded start intents and runs onStartCommand on each with a rising start id.
 * settle() repeats delivery and idles the background loopers, then the main looper, until no
 * further start is queued. destroy tears everything down, so a later start, in the same test or
 * the next, begins with no instances.
 */
package com.TellaLin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    /**
     * The cast is unchecked because the map holds controllers of any service type; keying by class
     * name lets deliver find one from an intent's component.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = services.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Starts the app as Android would: the activity, with the cache service it binds to. */
    ActivityController<AudioplayerActivity> startApp() {
        AudioCacheService cacheService = service(AudioCacheService.class);
        // Binding is answered with the cached service's own binder, so the activity and the test
        // share one AudioCacheService instance.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activities.add(controller);
        settle();
        return controller;
    }

    /** The grid's cells as the screen shows them: each title with its button's word. */
    static String cells(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        // A forced, exact 1080 by 1920 measure and layout makes the RecyclerView attach the cells
        // that fit, so getChildCount counts them.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            cells.append(((TextView) cell.findViewById(R.id.track_title)).getText()).append(" [")
                    .append(((TextView) cell.findViewById(R.id.track_button)).getText()).append("]\n");
        }
        return cells.toString();
    }

    /** Destroys every activity and service it created, as Android does when the app stops. */
    void destroy() {
        for (ActivityController<?> controller : activities) {
            controller.destroy();
        }
        activities.clear();
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Hands every recorded start to its service; returns whether there was one. */
    boolean deliver() {
        boolean delivered = false;
        // delivered turns true only after a loop body has run, so an empty queue returns false.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; delivered = true) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // startId grows over the host's whole life, so each start gets a distinct id as it
            // would on a device.
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        return delivered;
    }

    /** Delivers and runs everything until nothing more is started. */
    void settle() {
        do {
            deliver();
            // Background loopers are idled before the main one, so results they post to the main
            // thread run in the same pass.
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
        // Settles again before each check and sleeps 10 ms between rounds; after ten seconds it
        // returns without failing and leaves the caller's assertion to report it.
        for (settle(); !condition.getAsBoolean() && System.currentTimeMillis() < end; settle()) {
            Thread.sleep(10);
        }
    }
}
