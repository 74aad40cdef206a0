/*
 * Shows a bundled HTML user guide from the app's assets in a WebView with pinch zoom, and closes
 * itself when the action bar's up arrow is tapped.
 */
package com.dallator.cnArcher.features.userguide;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.dallator.cnArcher.R;

public class UserGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_guide);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        // Pinch zoom stays on while the next line hides the on-screen zoom buttons.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // load user guide contents from assets
        webView.loadUrl("file:///android_asset/062118/cnArcher User Guide HTML Page_imageupdates.htm");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow reports the platform home id, and finishing returns to whichever screen
        // launched this one.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
