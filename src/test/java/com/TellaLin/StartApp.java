/*
 * Launches the app through AppHost under Robolectric and prints the activity title followed by the
 * text of AppHost.cells. Nothing is asserted, so the run passes whenever startup does not throw.
 */
package com.TellaLin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what its screen shows. Not a test:
 * run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AudioplayerActivity activity = new AppHost().startApp().get();
        System.out.println(activity.getTitle());
        System.out.print(AppHost.cells(activity));
    }
}
