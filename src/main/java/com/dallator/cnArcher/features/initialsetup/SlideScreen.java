/*
 * Shows the first setup screen, where the user picks how the device manager is reached: cloud,
 * on-premises or none. The radio group stores the choice as "1", "2" or "3" in serverType and in
 * preferences, and Next opens the matching onboarding screen or device selection. Two hint texts
 * get a clickable tail: one opens demo mode, the other sends a QR scan action.
 */
package com.dallator.cnArcher.features.initialsetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.utils.Analytics;

public class SlideScreen extends CambiumBaseActivity implements RadioGroup.OnCheckedChangeListener {
    /**
     * If Next is clicked before any radio change, this default leads to device selection.
     */
    private String serverType = "3";
    private View btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide);
        setupTextViewClicks();

        RadioGroup rgOnboardingScreen = (RadioGroup) findViewById(R.id.radioGroup);
        btnNext = findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        rgOnboardingScreen.setOnCheckedChangeListener(this);
        btnNext.setOnClickListener(this);
        // Demo mode is turned off each time this screen is created.
        getPrefManager().put("IsDemoMode", false);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.rbCloud:
                serverType = "1";
                btnNext.setEnabled(true);
                break;
            case R.id.rbOnPremises:
                serverType = "2";
                btnNext.setEnabled(true);
                break;
            case R.id.rbNo:
                serverType = "3";
                btnNext.setEnabled(true);
                break;
            default:
                serverType = "3";
                btnNext.setEnabled(false);
        }
        getPrefManager().putString("keyServerType", serverType);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.dallator.cnMaestro.installer.R.id.btnNext) {
            // "1" cloud, "2" on-premises, "3" no cnMaestro
            switch (serverType) {
                // Each branch reports the chosen type to analytics and opens its screen.
                case "1":
                    startActivity(new Intent(this, CloudOnBoardingActivity.class));
                    Analytics.setCnMaestroType(serverType);
                    break;
                case "2":
                    startActivity(new Intent(this, OnPremisesOnBoardingActivity.class));
                    Analytics.setCnMaestroType(serverType);
                    break;
                case "3":
                    Intent intent = new Intent(this, DeviceSelectionScreen.class);
                    Analytics.setCnMaestroType(serverType);
                    startActivity(intent);
                    break;
                default:
                    showSnackbar(getString(R.string.prompt_select_cnmaestro));
            }
        } else {
            // Any other click is left to the base activity.
            super.onClick(view);
        }
    }

    /**
     * Links only the end of each hint string. The spans start 10 and 12 characters before the end
     * and stop before the last character, so a 40-character demo hint links characters 30 to 38. A
     * string shorter than its offset would give a negative start, and setSpan would throw.
     */
    private void setupTextViewClicks() {
        TextView tvHintDemoMode = (TextView) findViewById(R.id.tvHintDemoMode);
        SpannableString spannableString = new SpannableString(getString(R.string.tip_demo_mode));
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent demoModeIntent = new Intent(SlideScreen.this, DemoMode.class);
                startActivity(demoModeIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the default link styling, then lets setupLinkTextColors adjust the paint.
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        }, spannableString.length() - 10, spannableString.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvHintDemoMode.setText(spannableString);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan.
        tvHintDemoMode.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvHintImportConfig = (TextView) findViewById(R.id.tvHintImportConfig);
        SpannableString importConfigSpannableString = new SpannableString(getString(R.string.tip_import_config));
        importConfigSpannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The target is found by the action string alone, not by a class.
                startActivity(new Intent("com.dallator.cnArcher.actions.ACTION_SCAN_QR"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                setupLinkTextColors(ds);
            }
        }, importConfigSpannableString.length() - 12, importConfigSpannableString.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvHintImportConfig.setText(importConfigSpannableString);
        tvHintImportConfig.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
