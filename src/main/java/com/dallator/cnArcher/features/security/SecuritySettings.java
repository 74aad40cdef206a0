/*
 * Hosts one security-settings fragment, chosen from the SM type and the stored security-type code,
 * and routes the Save button through that fragment's validateData and saveData. The SM type comes
 * from the intent action, or from the SM_TYPE extra when there is no action. The fragment is added
 * under a fixed tag and reused when the fragment manager already holds it, for example after the
 * activity is recreated. On Save, a non-empty validation message is shown in a dialog; otherwise
 * the fragment saves and the activity closes.
 */
package com.dallator.cnArcher.features.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.model.SMType;

public class SecuritySettings extends CambiumBaseActivity {


    private static final String TAG = SecuritySettings.class.getSimpleName();

    /**
     * The fixed tag lets onCreate find a fragment restored after recreation instead of adding a
     * second one.
     */
    private static final String FRAGMENT_TAG = TAG + "Fragment";

    /**
     * Either the restored fragment or the newly chosen one; onClick calls it for validation and
     * saving.
     */
    private CambiumBaseFragment baseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_settings);

        String action = getIntent().getAction();
        SMType type;
        // Any action other than the ePMP one, unrelated actions included, gives PMP; with no
        // action, type is null when the extra is absent, and the checks below then take the
        // non-ePMP path.
        if (action != null) {
            if (action.equals("com.dallator.cnArcher.CONFIGURE_SECURITY_EPMP")) {
                type = SMType.ePMP;
            } else {
                type = SMType.PMP;
            }
        } else {
            type = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        }

        setupToolbar();

        Button btnSave = findViewById(com.dallator.cnMaestro.installer.R.id.btnSave);
        // The activity itself handles the click in onClick.
        btnSave.setOnClickListener(this);

        // Fragment selection, title setup and hiding the Save button run only when no fragment is
        // found under the tag.
        baseFragment = (CambiumBaseFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (baseFragment == null) {
            String securityType;
            if (type == SMType.ePMP) {
                securityType = getPrefManager().getString("keySecurityTypeEPMP");
            } else {
                securityType = getPrefManager().getString("keySecurityType");
            }
            // The stored code maps as "0" to 2, "1" to 0 and "2" to 1; any other code leaves -1,
            // which falls into the default case below just as "0" does.
            int type1 = -1;
            switch (securityType){
                case "0" :
                    type1 = 2;
                    break;
                case "1" :
                    type1 = 0;
                    break;
                case "2" :
                    type1 = 1;
                    break;
            }

            switch (type1) {

                // WPA2 for ePMP, PSK for PMP.
                case 0:
                    if (type == SMType.ePMP) {
                        baseFragment = new WPA2Fragment();
                        getSupportActionBar().setTitle("WPA2 Security Settings");
                    } else {
                        baseFragment = new PSKFragment();
                        getSupportActionBar().setTitle(getString(R.string.psk_security_settings));
                    }
                    break;

                // Both variants share the AAA title.
                case 1:
                    if (type == SMType.ePMP) {
                        baseFragment = new RadiusFragment();
                    } else {
                        baseFragment = new AAAFragment();
                    }
                    getSupportActionBar().setTitle(getString(R.string.aaa_security_settings));
                    break;

                // No-security screen; the Save button is hidden because there is nothing to save.
                default:
                    baseFragment = new NoSecurityFragment();
                    getSupportActionBar().setTitle(getString(R.string.no_security_settings));
                    btnSave.setVisibility(View.GONE);
                    break;
            }

            Bundle bundle = new Bundle();
            // The resolved SM type is passed to the fragment as an argument.
            bundle.putSerializable("SM_TYPE", type);

            baseFragment.setArguments(bundle);

            // Registered under FRAGMENT_TAG so the lookup above finds it when the activity is
            // recreated.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, baseFragment, FRAGMENT_TAG).commit();

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.dallator.cnMaestro.installer.R.id.btnSave) {
            hideKeyboard();
            // TextUtils.isEmpty treats both null and "" as valid.
            String msg = baseFragment.validateData();

            if (!TextUtils.isEmpty(msg)) {
                // On error the activity stays open so the user can correct the input.
                showDialog(getString(R.string.validation_error), msg);
            } else {
                baseFragment.saveData();
                // The activity closes only after a successful save.
                finish();
            }
        } else {
            //Unknown id else will let super handle it
            super.onClick(view);
        }
    }
}
