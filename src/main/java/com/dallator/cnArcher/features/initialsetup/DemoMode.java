/*
 * Offers a start button that turns on demo mode by setting the IsDemoMode preference, then opens
 * the home screen as a fresh task. The setup screens are cleared from the back stack, so Back does
 * not return to them.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;

public class DemoMode extends CambiumBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_demo_mode);

        Button btnStart = (Button) findViewById(R.id.btnStartDemo);

        btnStart.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btnStartDemo:
                getPrefManager().put("IsDemoMode", true );
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            default:
                // Other clicks go to the base activity's handler.
                super.onClick(v);
        }
    }
}
