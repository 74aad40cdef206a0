package com.dallator.cnArcher.features.userguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.webkit.WebView;

import com.dallator.cnArcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class UserGuideActivityTest {

    @Test
    public void showsBundledGuideAndUpCloses() throws Exception {
        UserGuideActivity activity = Robolectric.buildActivity(UserGuideActivity.class).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "file:///android_asset/";
        assertTrue(url.startsWith(prefix));
        try (InputStream guide = activity.getAssets().open(url.substring(prefix.length()))) {
            assertTrue(guide.read() >= 0);
        }

        MenuItem up = new RoboMenuItem(android.R.id.home);
        // android.R.id.home is the id that the Up button reports, so this call acts like a tap on
        // Up.
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }
}
