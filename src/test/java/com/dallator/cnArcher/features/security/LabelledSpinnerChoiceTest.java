/*
 * Checks under Robolectric that choosing an entry on a LabelledSpinner calls the listener with the
 * spinner itself as the source and with the chosen position. The test builds a bare activity and
 * fills the spinner with two items. Its listener records each choice as "position:item". It then
 * selects index 1 and drains the main looper before comparing the newest record.
 */
package com.dallator.cnArcher.features.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A choice on a LabelledSpinner reaches the screen's OnItemChosenListener (as in PSKFragment). */
@RunWith(RobolectricTestRunner.class)
public class LabelledSpinnerChoiceTest {

    @Test
    public void choosingAnItemCallsListenerWithSpinnerAndPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LabelledSpinner spinner = new LabelledSpinner(activity);
        spinner.setId(View.generateViewId());
        activity.setContentView(spinner);
        spinner.setItemsArray(Arrays.asList("Hex", "ASCII"));
        List<String> chosen = new ArrayList<>();
        spinner.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                assertSame(spinner, labelledSpinner);
                chosen.add(position + ":" + spinner.getSpinner().getSelectedItem());
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
            }
        });
        // Any callback delivered here, before the explicit choice, is recorded as well. The
        // assertion reads only the last entry, so such earlier entries do not affect it.
        shadowOf(Looper.getMainLooper()).idle();
        spinner.setSelection(1);
        // Spinner selection callbacks are posted to the main thread. Without this drain, the list
        // could still lack the entry for position 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1:ASCII", chosen.get(chosen.size() - 1));
    }
}
