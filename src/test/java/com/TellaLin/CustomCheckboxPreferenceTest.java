/*
 * Verifies that binding CustomCheckboxPreference removes the single-line limit on its title. The
 * test inflates the preference's own layout, forces the title to one line, and binds it through a
 * test view holder. It then expects the maximum line count to be unbounded.
 */
package com.TellaLin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsAfterBind() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // setSingleLine(true) caps the title at one line, so the assertion below can pass only if
        // binding itself raises the limit.
        title.setSingleLine(true);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
