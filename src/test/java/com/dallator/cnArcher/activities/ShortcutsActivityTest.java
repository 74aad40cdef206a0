/*
 * Checks both ways the app offers shortcuts. The first test clicks every row of
 * ShortcutsActivity's list, one row per entry of shortcuts_array, and inspects the broadcasts the
 * clicks send. The second reads the shortcuts XML that the launcher activity's meta-data points
 * to. In both cases each shortcut's action must resolve to an activity through the package
 * manager.
 */
package com.dallator.cnArcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.ListView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.features.initialsetup.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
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
            // No view is passed; the position and id are both the row index, which is enough for
            // the click listener.
            list.performItemClick(null, i, i);
        }
        // Robolectric records the broadcasts sent through the application, so one click per row
        // must give exactly as many broadcasts as rows.
        List<Intent> asked = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(rows, asked.size());
        for (Intent install : asked) {
            assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
            Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // The action is the assertion message, so a failure names the shortcut whose action
            // resolves to nothing.
            assertNotNull(shortcut.getAction(), shortcut.resolveActivity(activity.getPackageManager()));
        }
    }

    /** From Android 7.1 the launcher reads the static shortcuts that the launcher activity's meta-data names. */
    @Test
    public void eachDeclaredShortcutOpensAScreenOfTheApp() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA is needed, or launcher.metaData would not carry the shortcuts entry.
        ActivityInfo launcher = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), SplashActivity.class),
                PackageManager.GET_META_DATA);
        // The "android.app.shortcuts" meta-data holds the resource id of the XML, which getXml
        // opens as a pull parser.
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        List<String> actions = new ArrayList<>();
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG && "intent".equals(xml.getName())) {
                // The action is an attribute in the Android namespace, so it is looked up by that
                // namespace URI together with the plain name.
                Intent shortcut = new Intent(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action"));
                assertNotNull(shortcut.getAction(), shortcut.resolveActivity(pm));
                actions.add(shortcut.getAction());
            }
        }
        // Exactly four intent tags are declared; adding or removing a static shortcut means
        // changing this count.
        assertEquals(4, actions.size());
    }
}
