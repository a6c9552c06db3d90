/*
 * Checks that ColumnGridLayoutManager, constructed with a span of 2, changes its span from the
 * screen width once the grid is laid out. Each spanOnScreen call builds a new activity and grid
 * and attaches the grid the given number of times, idling the main looper so layout runs. It then
 * reads the span, while the Config qualifiers on each test set the screen size.
 */
package com.TellaLin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The span after the grid is attached to the screen the given number of times. */
    private int spanOnScreen(int attachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        for (int i = 0; i < attachments; i++) {
            // Showing a plain view first detaches the grid, so each pass attaches it afresh.
            // Repeated passes must not let the span drift.
            activity.setContentView(new View(activity));
            activity.setContentView(grid);
            ShadowLooper.idleMainLooper();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1800dp-h1000dp-xlarge-mdpi")
    public void largeScreenPicksTheSpanClosestToThePreferredColumnWidth() {
        // 1800 px over a preferred 1200 px grid of 2 columns: 600 px columns, so 3 spans.
        assertEquals(3, spanOnScreen(1));
        // Attached again, the span is worked out from the same 600 px columns.
        assertEquals(3, spanOnScreen(3));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-mdpi")
    public void smallScreenKeepsTheGivenSpan() {
        // On this narrow screen the span stays at the 2 given to the constructor.
        assertEquals(2, spanOnScreen(1));
    }
}
