package com.dallator.cnArcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dallator.cnArcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The shortcuts list (settings opens it below Android 7.1; the host runs 15, so it is started directly): each
 * row asks the launcher for a shortcut whose action opens one of the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsActivityTest {

    @Test
    public void eachShortcutOpensAScreenOfTheApp() {
        ShortcutsActivity activity = Robolectric.buildActivity(ShortcutsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        int rows = activity.getResources().getStringArray(R.array.shortcuts_array).length;
        for (int i = 0; i < rows; i++) {
            list.performItemClick(null, i, i);
        }
        List<Intent> asked = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(rows, asked.size());
        for (Intent install : asked) {
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
            Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertNotNull(shortcut.getAction(), shortcut.resolveActivity(activity.getPackageManager()));
        }
    }
}
