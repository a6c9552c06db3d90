/*
 * Checkbox preference whose title can span several lines: after the superclass binds the row, the
 * title TextView found under android.R.id.title is taken out of single-line mode. The four
 * constructors only pass their arguments through to CheckBoxPreference.
 */
package com.TellaLin;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends CheckBoxPreference so that the title text can wrap to the next line.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        // A row layout with no view under that id is left exactly as the superclass bound it.
        if (titleView != null) {
            // This is what's responsible for wrapping the title text.
            titleView.setSingleLine(false);
        }
    }
}
