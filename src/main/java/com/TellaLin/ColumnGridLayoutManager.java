package com.TellaLin;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A layout manager that works out the appropriate column span for a grid view
 * and updates it if it changes.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the value last passed to setSpanCount. It is also the smallest span tried in
     * computeSpanCount.
     */
    protected int spanCount;

     /**
      * Held weakly and cleared on detach, so the layout manager does not keep a detached view
      * alive.
      */
     protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * The span given at construction. The preferred grid width is divided by it, so the ideal
     * column width stays the same however often the span is computed again.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Without a view or on a small screen, the given count comes back unchanged. A width of 0
     * defers the work to the next layout pass. Otherwise spans from spanCount to spanCount+8 are
     * tried, stopping once the width difference starts growing. For example, width 1800, preferred
     * grid width 1200 and initialSpanCount 2 give an ideal of 600. Span 3 gives a difference of 0,
     * and span 4 gives 150, so 3 is chosen. spanCount must be at least 1.
     */
    protected final int computeSpanCount(int spanCount) {
        int workingSpanCount = spanCount;
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return workingSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return workingSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            // Find the column span that makes the column width closest to the preferred
            // width.
            int columnWidthPx = recyclerView.getWidth();
            int idealColumnWidthPx = DisplayUtils.getPreferredGridWidthPx ( context) / initialSpanCount;
            int maxColumnSpan = 9 + spanCount;
            int previousDifferenceFromDesiredWidth = Integer.MAX_VALUE;
            int bestColumnWidthDifference = Integer.MAX_VALUE;
            for (int columnSpan = spanCount; columnSpan < maxColumnSpan; columnSpan++) {
                int columnWidthDiff = Math.abs((columnWidthPx / columnSpan) - idealColumnWidthPx);
                if (columnWidthDiff < bestColumnWidthDifference) {
                    bestColumnWidthDifference = columnWidthDiff;
                    workingSpanCount = columnSpan;
                } else if (columnWidthDiff > previousDifferenceFromDesiredWidth) {
                    break;
                }
                previousDifferenceFromDesiredWidth = columnWidthDiff;
            }
        }
        return workingSpanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).
                    setSpanCount(computeSpanCount(spanCount));
        }
    }
}
