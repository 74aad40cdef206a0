/*
 * Lists shortcut names from a string array. Tapping one broadcasts the launcher INSTALL_SHORTCUT
 * request, carrying an intent for the matching app action with its label and icon, and then shows
 * a toast. Done closes the screen.
 */
package com.dallator.cnArcher.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.utils.InstallerLog;

public class ShortcutsActivity extends CambiumBaseActivity {

    private static final String TAG = ShortcutsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcuts);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listView = findViewById(R.id.listView);

        // Array positions map to switch cases 0–3 below, so the order of the array entries must
        // match those cases.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1, getResources().getStringArray(R.array.shortcuts_array));
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            String label, action;
            int iconResource = R.mipmap.ic_launcher;

            // The position picks the label, action and icon; any other position logs an error and
            // falls back to the app name, an empty action and the launcher icon.
            switch (position) {
                case 0:
                    label = getString(R.string.work_orders);
                    action = "com.dallator.cnArcher.actions.WORK_ORDERS";
                    iconResource = R.drawable.ic_shortcut_work_order;
                    break;

                case 1:
                    label = getString(R.string.quick_align);
                    action = "com.dallator.cnArcher.actions.QUICK_ALIGN";
                    iconResource = R.drawable.ic_shortcut_quick_align;
                    break;

                case 2:
                    label = getString(R.string.scan_qr_code);
                    action = "com.dallator.cnArcher.actions.ACTION_SCAN_QR";
                    iconResource = R.drawable.ic_shortcut_scan;
                    break;

                case 3:
                    label = getString(R.string.onboard);
                    action = "com.dallator.cnArcher.actions.ACTION_ONBOARD";
                    iconResource = R.drawable.ic_onboard_shortcut;
                    break;

                default:
                    InstallerLog.e(TAG, "No shortcut");
                    label = getString(R.string.app_name);
                    action = "";
                    break;
            }

            // Opening the shortcut starts the action in a new task and clears any existing task,
            // so that screen opens on its own.
            Intent shortcutIntent = new Intent(action);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), iconResource));
            // Asks the launcher not to add a second copy of a shortcut that already exists.
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);

            // Shown right after the broadcast, whether or not the launcher acts on it.
            Toast.makeText(ShortcutsActivity.this.getApplicationContext(), "Shortcut added to home screen", Toast.LENGTH_SHORT).show();
        });

        View btnDone = findViewById(com.dallator.cnMaestro.installer.R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            finish();
        });
    }
}
