/*
 * Collects a subscriber module's name, height, location, NAT, IP mode (DHCP, Static or PPPoE) and
 * VLAN settings, validates them, and then starts onboarding the device. Saving runs in a fixed
 * order: validateInputData, then saveInstallSummary writes the form into installSummary and its
 * database rows, then saveIpSettings stores the choices in preferences and adds a headless
 * onboarding fragment (an ePMP or a PMP variant, chosen by smType). The fragment reports back
 * through startProgress, publishProgress, stopProgress and stopProgressWithError. These switch
 * mViewFlipper between the form (child 0) and a progress list (child 1), and on success move on to
 * the next screen. selectedIPConfig, installSummary, location and the two fragment fields are the
 * state these steps share.
 */
package com.dallator.cnArcher.features.ipconfig;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.LocationDrawerActivity;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.ui.ProgressAdapter;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.settings.CnMaestroSettings;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.model.ResultState;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.PasswordUtil;
import com.dallator.cnArcher.utils.ValidationUtils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.satsuware.usefulviews.LabelledSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the listener for all four switches and both spinners, and tells the sources apart by
 * view id in onCheckedChanged and onItemChosen.
 */
public class IPConfigurationActivity extends LocationDrawerActivity implements CompoundButton.OnCheckedChangeListener,
		LabelledSpinner.OnItemChosenListener {

	/**
	 * Bundle key under which selectedIPConfig survives activity recreation.
	 */
	private static final String KEY_IP_CONFIG_STATE = "IP_CONFIG_STATE";
	private final String TAG = IPConfigurationActivity.class.getSimpleName();
	private EditText etSMName, etSMHeight, edIpAddress, edSubnetMask, edGatewayIP, etVLAN, etVLANData, etPPPoEAccessConcentrator, etPPPoEServiceName,
			etPPPoEUsername, etPPPoEPassword, etPrefDNS;
	private TextInputLayout inputLayoutIPAddress, inputLayoutSubnetMask, inputLayoutGatewayIP, tilSMName, tilPrefDNS, tilSMHeight,
			tilUserName, tilPassword;
	private LabelledSpinner ipConfigType, spinnerAuthType;
	private LinearLayout ipConfigView;
	private LinearLayout llDeferOnboard;
	private View llPPPoE, llStaticIpConfig;
	private SwitchCompat switchNAT;
	private SwitchCompat switchVLAN, switchVLANData, switchGPS;
	/**
	 * The VLAN id that means "VLAN off": 0 for ePMP and 1 otherwise. onCreate sets it on both the
	 * fresh and the recreated path.
	 */
	private int defaultVLAN = 1;
	/**
	 * Index into ipConfigType: 0 is DHCP, 1 is Static and 2 is PPPoE. Index 2 exists only while
	 * the NAT switch has added PPPoE to the list.
	 */
	private int selectedIPConfig = 0;
	/**
	 * Last chosen auth-type position, saved and restored with the instance state.
	 */
	private int selectedAuthTypeIndex = 0;

	/**
	 * Replaced with a fresh adapter each time progress starts or ends, so old status lines are
	 * cleared.
	 */
	private ProgressAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Only one of the two fragment fields is used, depending on smType. stopProgress reads the
	 * device MAC address from it.
	 */
	public IPConfigurationFragmentEPMP ePMPFragment;
	public IPConfigurationFragment pmpFragment;
	private ImageView btnMap;
	/**
	 * Request code that onActivityResult matches for the place picker result.
	 */
	public static final int REQ_CODE_PICK_PLACE = 2;
	/**
	 * Child 0 shows the input form and child 1 shows the progress list.
	 */
	private ViewFlipper mViewFlipper;
	// Credentials Authentication type
	private static final String KEY_AUTH_TYPE = "KEY_AUTH_TYPE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ip_config);

		mViewFlipper = (ViewFlipper)findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
		llDeferOnboard = (LinearLayout)findViewById(R.id.llDeferOnboard);
		llStaticIpConfig = findViewById(R.id.llStaticIpConfig);

		ipConfigType = (LabelledSpinner)findViewById(R.id.ipConfigType);

		edIpAddress = (EditText)findViewById(R.id.edIpAddress);
		edSubnetMask = (EditText)findViewById(R.id.edSubnetMask);
		edGatewayIP = (EditText)findViewById(R.id.edGatewayIP);

		recyclerView = (RecyclerView)findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		inputLayoutIPAddress = (TextInputLayout)findViewById(R.id.inputLayoutIPAddress);
		inputLayoutSubnetMask = (TextInputLayout)findViewById(R.id.inputLayoutSubnetMask);
		inputLayoutGatewayIP = (TextInputLayout)findViewById(R.id.inputLayoutGatewayIP);

		tilSMName = (TextInputLayout)findViewById(R.id.tilSMName);
		etSMName = (EditText)findViewById(R.id.etSMName);
		etSMHeight = (EditText)findViewById(R.id.etSMHeight);
		tilSMHeight = (TextInputLayout)findViewById(R.id.tilSMHeight);

		etVLAN = (EditText)findViewById(R.id.etVLAN);
		etVLANData = (EditText)findViewById(R.id.etVLANData);

		switchVLAN = (SwitchCompat)findViewById(R.id.toggleVLAN);
		switchVLANData = (SwitchCompat)findViewById(R.id.toggleVLANData);
		switchNAT = (SwitchCompat)findViewById(R.id.switchNAT);

		llPPPoE = findViewById(R.id.llPPPoE);
		etPPPoEAccessConcentrator = (EditText)findViewById(R.id.etPPPoEAccessConcentrator);
		etPPPoEServiceName = (EditText)findViewById(R.id.etPPPoEServiceName);
		spinnerAuthType = (LabelledSpinner)findViewById(R.id.spinnerAuthType);
		etPPPoEUsername = (EditText)findViewById(R.id.etPPPoEUsername);
		etPPPoEPassword = (EditText)findViewById(R.id.etPPPoEPassword);
		etPrefDNS = (EditText)findViewById(R.id.etPrefDNS);

		tilUserName = (TextInputLayout)findViewById(R.id.tilUserName);
		tilPassword = (TextInputLayout)findViewById(R.id.tilPassword);
		tilPrefDNS = (TextInputLayout)findViewById(R.id.tilPrefDNS);

		switchGPS = (SwitchCompat)findViewById(R.id.togglePhoneGPS);
		btnMap = (ImageView)findViewById(R.id.btnMap);

		ipConfigView = (LinearLayout)findViewById(R.id.ipConfigView);

		// PPPoE is left out here. onCheckedChanged appends it once the NAT switch is checked.
		List<String> items = new ArrayList<>();
		items.add("DHCP");
		items.add("Static");

		ipConfigType.setItemsArray(items);
		ipConfigType.setOnItemChosenListener(this);

		// Setting Pppoe Authentication option based on SMType
		if(smType == SMType.ePMP) {
			// ePMP gets its own auth list. For other types the spinner keeps whatever items it
			// already has.
			spinnerAuthType.setItemsArray(R.array.pppoe_auth_types_ePMP);
		}

		spinnerAuthType.setOnItemChosenListener(this);

		switchVLAN.setOnCheckedChangeListener(this);
		switchVLANData.setOnCheckedChangeListener(this);
		switchNAT.setOnCheckedChangeListener(this);
		switchGPS.setOnCheckedChangeListener(this);
		// The click goes to onClick below, which handles btnMap and passes any other id to the
		// superclass.
		btnMap.setOnClickListener(this);

		setupTextViewClicks();

		// Setup PPPoE Password Updates
		PasswordUtil.setUp(etPPPoEPassword);

		edIpAddress.setOnFocusChangeListener((view, hasFocus) -> {
			if (!hasFocus) {
				String ipAddress = edIpAddress.getText().toString();
				try {
					if (ValidationUtils.isValidIP(ipAddress)) {

						StringBuilder ipAddressSb = new StringBuilder(ipAddress.substring(0, ipAddress.lastIndexOf(".")));
						int gwLastOctient = Integer.valueOf(ipAddress.substring(ipAddress.lastIndexOf(".") + 1));

						if (gwLastOctient == 1) {
							ipAddressSb.append(".").append("0");
						} else {
							ipAddressSb.append(".").append("1");
						}
						edGatewayIP.setText(ipAddressSb.toString());
					}
				} catch (Exception e) {
					// If the octet arithmetic throws, the raw IP text is copied into the gateway
					// field.
					edGatewayIP.setText(ipAddress);
				}
			}
		});

		// Recreated activity: it reconnects to the onboarding fragment left under its tag and
		// rebuilds the progress UI from that fragment's state. Error is checked first, then
		// registration; with no fragment nothing is shown.
		if (savedInstanceState != null) {
			defaultVLAN = smType == SMType.ePMP ? 0 : 1;
			if(smType == SMType.ePMP) {
				ePMPFragment = (IPConfigurationFragmentEPMP) getSupportFragmentManager()
						.findFragmentByTag(IPConfigurationFragmentEPMP.TAG);
				if (ePMPFragment == null) {
					// No onboarding fragment to reconnect to.
				} else if (ePMPFragment.isError()) {
					stopProgressWithError(ePMPFragment.getProgressStatusMsg());
				} else if (ePMPFragment.isSMRegistered()) {
					// With server type "3", registration alone counts as finished. Any other
					// server type also needs a successful claim, and until then the latest status
					// message is shown again.
					if(CNMaestroUtils.getServerType().equals("3")) {
						stopProgress(true);
					} else {
						if(ePMPFragment.isClaimSuccess()) {
							stopProgress(true);
						} else {
							publishProgress(ePMPFragment.getProgressStatusMsg());
						}
					}
				} else {
					publishProgress(ePMPFragment.getProgressStatusMsg());
				}
			} else {
				pmpFragment = (IPConfigurationFragment) getSupportFragmentManager()
						.findFragmentByTag(IPConfigurationFragment.TAG);
				if (pmpFragment != null) {
					if (pmpFragment.isError()) {
						stopProgressWithError(pmpFragment.getProgressStatusMsg());
					} else if (pmpFragment.isSMRegistered()) {
						if(CNMaestroUtils.getServerType().equals("3")) {
							stopProgress(true);
						} else {
							if(pmpFragment.isClaimSuccess()) {
								stopProgress(true);
							} else {
								publishProgress(pmpFragment.getProgressStatusMsg());
							}
						}
					} else {
						publishProgress(pmpFragment.getProgressStatusMsg());
					}
				}
			}

		} else {

			// Fresh start: restores the values that saveIpSettings stored. Checking NAT fires
			// onCheckedChanged, since the listener was registered above, so PPPoE is in the list
			// before index 2 is selected.
			if(getPrefManager().getBoolean("NatEnabled")) {
				switchNAT.setChecked(true);
			} else {
				switchNAT.setChecked(false);
			}

			selectedIPConfig = getPrefManager().getInt("IPSetting");
			ipConfigType.setSelection(selectedIPConfig);

			defaultVLAN = smType == SMType.ePMP ? 0 : 1;

			// A stored id equal to the default means VLAN off. For PMP, MgmtVlan 1 leaves the
			// switch off, while 20 turns it on and puts "20" in the field.
			int managementVlanId = getPrefManager().getInt("MgmtVlan", defaultVLAN);
			int dataVlanId = getPrefManager().getInt("UserDataVlan", defaultVLAN);

			// disable vlan settings if set to default vlan

			if (managementVlanId == defaultVLAN) {
				// setChecked fires onCheckedChanged, which shows or hides the matching VLAN field.
				switchVLAN.setChecked(false);
			} else {
				switchVLAN.setChecked(true);
				etVLAN.setText(String.valueOf(managementVlanId));
			}

			if (dataVlanId == defaultVLAN) {
				switchVLANData.setChecked(false);
			} else {
				switchVLANData.setChecked(true);
				etVLANData.setText(String.valueOf(dataVlanId));
			}

		}

		// Tapping the form container runs validation only to refresh the error hints. The result
		// is ignored.
		ipConfigView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validateInputData();
			}
		});

		if(smType == SMType.PMP) {
			// PMP only. When CBRS is reported enabled, the height field is filled with a fixed
			// string resource and locked. That text does not parse as a number, so validation
			// skips the height and saveInstallSummary stores 0.
			ViewModelProviders.of(this).get(CBRSViewModel.class).isCBRSEnabled().observe(this, (res) -> {
				InstallerLog.i(TAG, "CBRS: "+res.toString());
				if (res instanceof ResultState.Success) {
					ResultState.Success<Boolean> success = (ResultState.Success<Boolean>) res;
					Boolean data = success.getData();
					if (data) {
						installSummary.setCbrsEnabled(1);
						InstallerLog.i(TAG, "CBRS: Enabled");
						etSMHeight.setText(R.string.set_by_cpi);
						etSMHeight.setEnabled(false);
					} else {
						installSummary.setCbrsEnabled(0);
						InstallerLog.i(TAG, "CBRS: Disabled");
					}
				} else if (res instanceof ResultState.Error) {
					InstallerLog.e(TAG, "CBRS: Error");
					showSnackbar(R.string.err_cbrs);
				}
			});
		}
	}

	@Override
	protected void onNextButtonInflated(Button btnNext) {
		// The Next button is relabelled as save.
		btnNext.setText(getString(R.string.btn_save));
	}

	@Override
	protected void onNextButtonClicked(View v) {
		hideKeyboard();
		// Location updates are stopped before saving so that location cannot change between the
		// summary write and the onboarding start.
		if(validateInputData()) {
			stopLocationUpdates();
			saveInstallSummary();
			saveIpSettings();
		}
	}

	/**
	 * Choosing the fix button opens the settings screen so the key can be entered.
	 */
	private void showOnBoardingKeyDialog() {
		DialogUtil.alert(
				this,
				R.string.alert,
				R.string.provide_onboarding_key,
				R.string.fix,
				R.string.btn_cancel,
				(dialog, which) -> startActivity(new Intent(IPConfigurationActivity.this, CnMaestroSettings.class)));
	}

	/**
	 * Runs every field check instead of stopping at the first failure, so all bad fields show
	 * their errors together. The only early return is the missing onboarding key.
	 */
	private boolean validateInputData() {
		int smHeight;
		boolean isValid = true;

		if(!isDemoMode()) {
			String serverType = CNMaestroUtils.getServerType();
			// Outside demo mode, server type "1" needs a cloud onboarding key; without one, a
			// dialog is shown and validation stops.
			if("1".equals(serverType)  && TextUtils.isEmpty(CNMaestroUtils.getOnBoardingKeyCloud())) {
				showOnBoardingKeyDialog();
				return false;
			}
		}

		if (TextUtils.isEmpty(etSMName.getText().toString().trim())) {
			tilSMName.setError(getString(R.string.err_sm_name));
			isValid = false;
		} else {
			tilSMName.setErrorEnabled(false);
		}

		// Height must be between 0 and 500. Empty or non-numeric text sets no error and passes
		// here.
		try {
			smHeight = Integer.parseInt(etSMHeight.getText().toString().trim());
			if (smHeight < 0 || smHeight > 500) {
				tilSMHeight.setError("Height can be upto 500 meters");
				isValid = false;
			} else {
				tilSMHeight.setErrorEnabled(false);
			}
		} catch (NumberFormatException e) {}

		switch (selectedIPConfig) {
			case 1:
				// Validate Static IP Configurations
				isValid = validateStaticIPConfig() && isValid;
				break;

			case 2:
				// Validate PPPoE Configurations
				isValid = validatePPPoE() && isValid;
				break;

			default:
				break;
		}

		// Only emptiness is checked here. The numeric value is not range-checked.
		if ((switchVLAN.isChecked() && TextUtils.isEmpty(etVLAN.getText().toString()))) {
			etVLAN.setError(getString(R.string.err_vlan));
			isValid = false;
		}

		if ((switchVLANData.isChecked() && TextUtils.isEmpty(etVLANData.getText().toString()))) {
			etVLANData.setError(getString(R.string.err_vlan_data));
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Requires IP, subnet, gateway and preferred DNS each to be non-empty and to pass isValidIP.
	 * The DNS field is not optional in this mode.
	 */
	private boolean validateStaticIPConfig() {
		boolean isValid = true;
		String sIpAddress = edIpAddress.getText().toString();
		String sSubnetMask = edSubnetMask.getText().toString();
		String sGateWayIP = edGatewayIP.getText().toString();

		// Verify Static IP
		if (TextUtils.isEmpty(sIpAddress.trim()) || !ValidationUtils.isValidIP(sIpAddress)) {
			inputLayoutIPAddress.setError(getString(R.string.err_invalid_ip));
			isValid = false;
		} else {
			inputLayoutIPAddress.setErrorEnabled(false);
		}

		// Verify Subnet Mask
		if (TextUtils.isEmpty(sSubnetMask.trim()) || !ValidationUtils.isValidIP(sSubnetMask)) {
			inputLayoutSubnetMask.setError(getString(R.string.err_invalid_subnet));
			isValid = false;
		} else {
			inputLayoutSubnetMask.setErrorEnabled(false);
		}

		// Verify Gateway IP
		if (TextUtils.isEmpty(sGateWayIP.trim()) || !ValidationUtils.isValidIP(sGateWayIP)) {
			inputLayoutGatewayIP.setError(getString(R.string.err_invalid_gateway_ip));
			isValid = false;
		} else {
			inputLayoutGatewayIP.setErrorEnabled(false);
		}

		// Verify if Preferred DNS Provided
		String sDns = etPrefDNS.getText().toString();
		// DNS is checked untrimmed, unlike the other three fields, which are trimmed for the
		// emptiness test.
		if (TextUtils.isEmpty(sDns) || !ValidationUtils.isValidIP(sDns)) {
			tilPrefDNS.setError(getString(R.string.err_pref_dns_ip));
			isValid = false;
		} else {
			tilPrefDNS.setErrorEnabled(false);
		}

		return isValid;
	}

	private boolean validatePPPoE() {
		boolean isValid = true;

		// ePMP always requires credentials
		if (smType == SMType.ePMP) {
			// Validate UserName
			if (TextUtils.isEmpty(etPPPoEUsername.getText())) {
				tilUserName.setError(getString(R.string.err_username));
				isValid = false;
			} else {
				tilUserName.setErrorEnabled(false);
			}
			// Validate Password
			if (TextUtils.isEmpty(etPPPoEPassword.getText())) {
				tilPassword.setError(getString(R.string.err_password));
				isValid = false;
			} else {
				tilPassword.setErrorEnabled(false);
			}
		} else {
			// For PMP, position 0 needs no credentials and position 1 needs both. Any other
			// position passes.
			switch (spinnerAuthType.getSpinner().getSelectedItemPosition()) {
				case 0:
					break;
				case 1:
					// Validate UserName
					if (TextUtils.isEmpty(etPPPoEUsername.getText())) {
						tilUserName.setError(getString(R.string.err_username));
						isValid = false;
					} else {
						tilUserName.setErrorEnabled(false);
					}
					// Validate Password
					if (TextUtils.isEmpty(etPPPoEPassword.getText())) {
						tilPassword.setError(getString(R.string.err_password));
						isValid = false;
					} else {
						tilPassword.setErrorEnabled(false);
					}
					break;
			}
		}

		return isValid;
	}

	/**
	 * Copies the form into installSummary, updates its database row, and then syncs the child
	 * tables. After this, at most one of the static-IP or PPPoE rows exists for the summary id,
	 * matching the chosen mode.
	 */
	private void saveInstallSummary(){

		installSummary.setSmName(etSMName.getText().toString().trim());
		// Stays 0 when the text does not parse, for example when the field is empty or holds the
		// CBRS placeholder.
		int smHeight = 0;
		try {
			smHeight = Integer.parseInt(etSMHeight.getText().toString().trim());
		} catch (NumberFormatException e){}
		installSummary.setSmHeight(smHeight);

		// location is set only by a GPS fix or a map pick. When it is null, earlier coordinates in
		// installSummary are kept.
		if(location != null) {
			installSummary.setLatitude(location.getLatitude());
			installSummary.setLongitude(location.getLongitude());
		}
		installSummary.setNatEnabled(switchNAT.isChecked());

		switch (selectedIPConfig) {
			case 1:
				installSummary.setIpSetting("Static");
				break;
			case 2:
				installSummary.setIpSetting("PPPoE");
				break;
			default:
				installSummary.setIpSetting("DHCP");
				break;
		}

		// A non-numeric VLAN text falls back to defaultVLAN instead of failing the save.
		if (switchVLAN.isChecked()) {
			try {
				int managementVLANId = Integer.valueOf(etVLAN.getText().toString());
				installSummary.setManagementVLAN(managementVLANId);
			} catch (NumberFormatException e) {
				installSummary.setManagementVLAN(defaultVLAN);
			}
		} else {
			installSummary.setManagementVLAN(defaultVLAN);
		}
		if (switchVLANData.isChecked()) {
			try {
				int dataVLANId = Integer.valueOf(etVLANData.getText().toString());
				installSummary.setDataVLAN(dataVLANId);
			} catch (NumberFormatException e) {
				installSummary.setDataVLAN(defaultVLAN);
			}
		} else {
			installSummary.setDataVLAN(defaultVLAN);
		}

		String serverURL = CNMaestroUtils.getCnMaestroServerURL();
		String userID = "";
		String cambiumID = "";
		// Server type "2" uses a fixed identifier with the on-premises user id, and "1" uses the
		// stored ids. Any other type leaves both empty.
		switch (CNMaestroUtils.getServerType()) {
			case "2":
				cambiumID = "cnmaestro_on_premises";
				userID = getPrefManager().getString("onPremisesUserID");
				break;
			case "1":
				cambiumID = getPrefManager().getString("cambiumID");
				userID = getPrefManager().getString("UserID");
				break;
			default:
				break;
		}

		installSummary.setServerURL(serverURL);
		installSummary.setUserID(userID);
		installSummary.setCambiumID(cambiumID);

		// Updates the existing row by installSummary's db id. That id then keys the static-IP and
		// PPPoE child rows below.
		new InstallSummaryTable().updateByDbId(installSummary);
		int dbId = installSummary.getDbID();

		// Existing child rows are read once. They decide between update and insert for the chosen
		// mode and whether the other mode's row must be deleted.
		StaticIpConfig staticConfig = new InstallSummaryStaticIPConfigTable().get(dbId);
		PPPoEConfig pppoeConfig = new InstallSummaryPPPoEConfigTable().get(dbId);
		switch (selectedIPConfig) {
			case 1:
				installSummary.setIpSetting("Static");
				StaticIpConfig staticIpConfig = new StaticIpConfig();
				staticIpConfig.setSummaryId(dbId);
				staticIpConfig.setIp(edIpAddress.getText().toString().trim());
				staticIpConfig.setSubnet(edSubnetMask.getText().toString().trim());
				staticIpConfig.setGateway(edGatewayIP.getText().toString().trim());
				staticIpConfig.setPrefDns(etPrefDNS.getText().toString().trim());

				if (staticConfig != null) {
					new InstallSummaryStaticIPConfigTable().update(staticIpConfig);
				} else {
					new InstallSummaryStaticIPConfigTable().insert(staticIpConfig);
				}

				if (pppoeConfig != null) {
					new InstallSummaryPPPoEConfigTable().delete(dbId);
				}

				break;

			case 2:
				installSummary.setIpSetting("PPPoE");

				PPPoEConfig pppoeData = new PPPoEConfig();
				pppoeData.setSummaryId(dbId);
				pppoeData.setAccessConcentrator(etPPPoEAccessConcentrator.getText().toString().trim());
				pppoeData.setServiceName(etPPPoEServiceName.getText().toString().trim());

				// ePMP maps position 1 to "PAP", 2 to "CHAP" and anything else to "All". PMP
				// stores "chap/pap" for position 1 and "none" otherwise. fillWorkOrderData reads
				// "chap/pap" back as position 1.
				if(smType == SMType.ePMP) {
					switch (spinnerAuthType.getSpinner().getSelectedItemPosition()) {
						case 1:
							pppoeData.setAuthType("PAP");
							break;
						case 2:
							pppoeData.setAuthType("CHAP");
							break;
						default:
							pppoeData.setAuthType("All");
							break;
					}
				} else {
					String authType = spinnerAuthType.getSpinner().getSelectedItemPosition() == 1 ? "chap/pap" : "none";
					pppoeData.setAuthType(authType);
				}

				pppoeData.setUsername(etPPPoEUsername.getText().toString().trim());
				// The password is stored untrimmed, unlike the other PPPoE fields.
				pppoeData.setPassword(etPPPoEPassword.getText().toString());

				if (pppoeConfig != null) {
					new InstallSummaryPPPoEConfigTable().update(pppoeData);
				} else {
					new InstallSummaryPPPoEConfigTable().insert(pppoeData);
				}

				if (staticConfig != null) {
					new InstallSummaryStaticIPConfigTable().delete(dbId);
				}

				break;

			default:
				// DHCP needs neither child row, so any that exist are deleted.
				installSummary.setIpSetting("DHCP");
				if (staticConfig != null) {
					new InstallSummaryStaticIPConfigTable().delete(dbId);
				}
				if(pppoeConfig != null) {
					new InstallSummaryPPPoEConfigTable().delete(dbId);
				}
				break;
		}
	}

	/**
	 * Stores NAT, IP mode and VLAN ids in preferences for the next fresh onCreate. It then swaps
	 * in a new onboarding fragment built from installSummary and switches to the progress view.
	 */
	private void saveIpSettings() {
		stopLocationUpdates();

		String serverUrl = CNMaestroUtils.getCnMaestroServerURL();
		String cambiumId = CNMaestroUtils.getCambiumId();
		String onBoardingKey = CNMaestroUtils.getOnBoardingKey();

		boolean isNatEnabled = switchNAT.isChecked();
		// When a switch is off, the stored id is the per-type default (0 for ePMP, 1 otherwise),
		// the same value as defaultVLAN.
		int mgmtVlan = switchVLAN.isChecked() ? Integer.valueOf(etVLAN.getText().toString()) : smType == SMType.ePMP ? 0 : 1;
		int dataVlan = switchVLANData.isChecked() ? Integer.valueOf(etVLANData.getText().toString()) : smType == SMType.ePMP ? 0 : 1;

		getPrefManager().putBoolean("NatEnabled", isNatEnabled);

		getPrefManager().putInt("IPSetting", selectedIPConfig);
		getPrefManager().putInt("MgmtVlan", mgmtVlan);
		getPrefManager().putInt("UserDataVlan", dataVlan);

		FragmentManager fm = getSupportFragmentManager();
		if (smType == SMType.ePMP) {
			// Any earlier fragment under the tag is removed first. Otherwise a lookup by tag on
			// recreation could find the old run instead of the new one.
			ePMPFragment = (IPConfigurationFragmentEPMP) fm.findFragmentByTag(IPConfigurationFragmentEPMP.TAG);
			if (ePMPFragment != null) {
				//Remove the fragment
				fm.beginTransaction().remove(ePMPFragment).commit();
				ePMPFragment = null;
			}
			ePMPFragment = IPConfigurationFragmentEPMP.newInstance(installSummary, serverUrl, cambiumId, onBoardingKey);
			//Add the fragment
			fm.beginTransaction().add(ePMPFragment, IPConfigurationFragmentEPMP.TAG).commit();
		} else {
			pmpFragment = (IPConfigurationFragment) fm.findFragmentByTag(IPConfigurationFragment.TAG);
			if (pmpFragment != null) {
				//Remove the fragment
				fm.beginTransaction().remove(pmpFragment).commit();
				pmpFragment = null;
			}
			pmpFragment = IPConfigurationFragment.newInstance(installSummary, onBoardingKey);
			//Add the fragment
			fm.beginTransaction().add(pmpFragment, IPConfigurationFragment.TAG).commit();
		}

		startProgress();
	}

	@Override
	public void startProgress(String statusMsg) {
		// Callbacks can arrive off the UI thread, so the work is posted to it. The status text is
		// not used.
		runOnUiThread(this::startProgress);
	}

	/**
	 * Hides Next, shows the progress child and starts an empty status list. Nothing happens before
	 * the flipper is bound.
	 */
	public void startProgress() {
		if (mViewFlipper != null) {
			btnNext.setVisibility(View.GONE);
			mViewFlipper.setDisplayedChild(1);

			adapter = new ProgressAdapter();
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void publishProgress(String statusMsg) {
		runOnUiThread(() -> {
			if (mViewFlipper != null) {
				btnNext.setVisibility(View.GONE);
				mViewFlipper.setDisplayedChild(1);

				// After recreation the fragment can report before startProgress has run, so the
				// adapter is created here on demand.
				if (adapter == null) {
					adapter = new ProgressAdapter();
					recyclerView.setAdapter(adapter);
				}
				adapter.publishProgress(statusMsg);

				// The 200 ms delay lets the new status row lay out before scrolling to the bottom.
				parentScroll.postDelayed(() -> parentScroll.fullScroll(View.FOCUS_DOWN), 200);
			}
		});
	}

	@Override
	public void stopProgressWithError(String errmessage) {
		runOnUiThread(() -> {
			// The exact message "Connected" is treated as "already onboarded": it goes straight to
			// the notes screen, and the form is not reset.
			if("Connected".equals(errmessage)) {
				installSummary.setOnBoardingStatus("Already OnBoarded");

				Intent intent = new Intent(IPConfigurationActivity.this, InstallerNotesScreen.class);
				intent.putExtra("WorkOrderID", workOrderId);
				intent.putExtra("InstallSummary", installSummary);
				intent.putExtra("SM_TYPE", smType);
				startActivity(intent);
			} else {
				// For any other error, the message is shown if there is one and the form comes
				// back with an emptied progress list.
				if (!TextUtils.isEmpty(errmessage)) {
					showSnackbar(errmessage);
				}
				if (mViewFlipper != null) {
					btnNext.setVisibility(View.VISIBLE);
					mViewFlipper.setDisplayedChild(0);
					adapter = new ProgressAdapter();
					recyclerView.setAdapter(adapter);
				}
			}
		});
	}

	@Override
	public void stopProgress(boolean success) {
		// On success it moves to the next screen. In demo mode or with server type "3" that is the
		// notes screen; otherwise it is TurnOnWifiWithDHCP with the claimed device's MAC address.
		InstallerLog.d(TAG, "stopProgress: success: " + success);
		runOnUiThread(() -> {
			if (success) {
				Intent intent;
				String deviceMacAddress;
				if(smType == SMType.ePMP) {
					String serverType = CNMaestroUtils.getServerType();
					deviceMacAddress = ePMPFragment.getSmMacAddress();
					if (isDemoMode() || serverType.equals("3")) {
						intent = new Intent(IPConfigurationActivity.this, InstallerNotesScreen.class);
						intent.putExtra("WorkOrderID", workOrderId);
						intent.putExtra("InstallSummary", installSummary);
						intent.putExtra("SM_TYPE", smType);
						startActivity(intent);
					} else {
						intent = new Intent(IPConfigurationActivity.this, TurnOnWifiWithDHCP.class);
						intent.putExtra("ClaimedSMMacAddress", deviceMacAddress);
						intent.putExtra("WorkOrderID", workOrderId);
						intent.putExtra("InstallSummary", installSummary);
						intent.putExtra("SM_TYPE", smType);
						startActivity(intent);
					}
				} else {
					String serverType = CNMaestroUtils.getServerType();
					deviceMacAddress = pmpFragment.getSmMacAddress();

					if (isDemoMode() || serverType.equals("3")) {
						intent = new Intent(IPConfigurationActivity.this, InstallerNotesScreen.class);
						intent.putExtra("WorkOrderID", workOrderId);
						intent.putExtra("InstallSummary", installSummary);
						intent.putExtra("SM_TYPE", smType);
						startActivity(intent);
					} else {
						intent = new Intent(IPConfigurationActivity.this, TurnOnWifiWithDHCP.class);
						intent.putExtra("ClaimedSMMacAddress", deviceMacAddress);
						intent.putExtra("WorkOrderID", workOrderId);
						intent.putExtra("InstallSummary", installSummary);
						intent.putExtra("SM_TYPE", smType);
						startActivity(intent);
					}
				}
			}

			// The form is restored on both success and failure, so coming back to this activity
			// shows the form, not the progress list.
			if (mViewFlipper != null) {
				btnNext.setVisibility(View.VISIBLE);
				mViewFlipper.setDisplayedChild(0);
				adapter = new ProgressAdapter();
				recyclerView.setAdapter(adapter);
			}
		});
	}

	private void requestFocus(View view) {
		// The keyboard is forced visible only when the view actually took focus.
		if (view.requestFocus()) {
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_IP_CONFIG_STATE, selectedIPConfig);
		// Only the two spinner indices go into the bundle here. onRestoreInstanceState reads them
		// back.
		outState.putInt(KEY_AUTH_TYPE, selectedAuthTypeIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The list is rebuilt from the NAT switch as restored by the superclass. The saved index 2
		// (PPPoE) is valid only when NAT is checked.
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			selectedIPConfig = savedInstanceState.getInt(KEY_IP_CONFIG_STATE);

			List<String> items = new ArrayList<>();
			items.add("DHCP");
			items.add("Static");
			if(switchNAT.isChecked()) {
				items.add("PPPoE");
			}

			ipConfigType.setItemsArray(items);
			ipConfigType.getSpinner().setSelection(selectedIPConfig);

			// Setting saved state for Authentication type spinner
			selectedAuthTypeIndex = savedInstanceState.getInt(KEY_AUTH_TYPE);
			spinnerAuthType.setSelection(selectedAuthTypeIndex);
		}
	}

	@Override
	public void onLocationUpdate(Location location) {
		// A fix is accepted only while the phone-GPS switch is on. Updates stop after the first
		// callback either way, so each start yields at most one fix.
		if (null != location && switchGPS != null && switchGPS.isChecked()) {

			Log.i(TAG, "onLocationUpdate Lat: " + location.getLatitude() + " Lng: " + location.getLongitude());

			this.location = location;
		}
		stopLocationUpdates();
	}

	@Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {

		switch (button.getId()) {
			case R.id.toggleVLAN:
				etVLAN.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				break;
			case R.id.toggleVLANData:
				etVLANData.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				break;
			case R.id.togglePhoneGPS:
				// With GPS on, the map icon is untinted and unclickable. With GPS off, it is
				// tinted and clickable, so the place picker can be used instead.
				if (isChecked) {
					btnMap.clearColorFilter();
					startLocationUpdates();
				} else {
					btnMap.setColorFilter(ContextCompat.getColor(IPConfigurationActivity.this, R.color.colorAccent));
					stopLocationUpdates();
				}
				btnMap.setClickable(!isChecked);
				break;
			case R.id.switchNAT:
				// NAT on offers DHCP, Static and PPPoE. NAT off offers DHCP and Static only.
				List<String> items = new ArrayList<>();
				items.add("DHCP");
				items.add("Static");
				if(isChecked) {
					items.add("PPPoE");
				}
				ipConfigType.setItemsArray(items);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnMap:
				// The place picker opens only while GPS is off, matching the clickable state set
				// in onCheckedChanged.
				if(!switchGPS.isChecked()) {
					PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
					try {
						startActivityForResult(builder.build(this), REQ_CODE_PICK_PLACE);
					} catch (GooglePlayServicesRepairableException
							| GooglePlayServicesNotAvailableException e) {
						showSnackbar("Unable to select custom location!");
					}
				}
				break;

			default:
				super.onClick(v);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE_PICK_PLACE:
				if (resultCode == RESULT_OK) {
					// The picked coordinates become location with an empty provider name. A later
					// GPS fix overwrites them.
					Place place = PlacePicker.getPlace(this, data);
					InstallerLog.i(TAG, "Location selected from map: "+place.getLatLng());
					location = new Location("");
					location.setLatitude(place.getLatLng().latitude);
					location.setLongitude(place.getLatLng().longitude);
				} else {
					Log.e(TAG, "No location selected");
				}
				break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
		switch (labelledSpinner.getId()) {
			case R.id.ipConfigType:
				// The index is read back from the spinner. It is the same value as position and
				// drives which config panel is visible.
				selectedIPConfig = ipConfigType.getSpinner().getSelectedItemPosition();
				switch (position) {
					case 0:
						llStaticIpConfig.setVisibility(View.GONE);
						llPPPoE.setVisibility(View.GONE);
						break;
					case 1:
						llStaticIpConfig.setVisibility(View.VISIBLE);
						llPPPoE.setVisibility(View.GONE);
						break;
					case 2:
						llPPPoE.setVisibility(View.VISIBLE);
						llStaticIpConfig.setVisibility(View.GONE);
						break;
				}
				break;
			case R.id.spinnerAuthType:
				selectedAuthTypeIndex = position;
				// ePMP always shows the credential fields. PMP shows them only for position 1,
				// which validatePPPoE also requires.
				if (smType == SMType.ePMP) {
					tilUserName.setVisibility(View.VISIBLE);
					tilPassword.setVisibility(View.VISIBLE);
				} else {
					if (position == 1) {
						tilUserName.setVisibility(View.VISIBLE);
						tilPassword.setVisibility(View.VISIBLE);
					} else {
						tilUserName.setVisibility(View.GONE);
						tilPassword.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
	}

	/**
	 * Fills the form from the loaded work order. Its IP-setting string is looked up in the
	 * ip_settings_nat array, and a string not found there falls back to index 0 (DHCP).
	 */
	private void fillWorkOrderData() {

		etSMName.setText(workOrder.getSmName());
		etSMHeight.setText(String.valueOf(workOrder.getSmHeight()));
		// NAT is set before the IP mode is selected, so onCheckedChanged has already added PPPoE
		// when index 2 is chosen.
		switchNAT.setChecked(workOrder.isNatEnabled());

		String[] nat_settings = getResources().getStringArray(R.array.ip_settings_nat);
		int selectedIPconfig = Arrays.asList(nat_settings).indexOf(workOrder.getIpSetting());

		if(selectedIPconfig == -1) {
			selectedIPconfig = 0;
		}

		ipConfigType.setSelection(selectedIPconfig);
		if(selectedIPconfig == 1) {
			StaticConfigTable staticConfigTable = new StaticConfigTable();
			StaticIpConfig staticIpConfig = staticConfigTable.get(workOrder.getDbID());
			if(staticIpConfig != null) {
				edIpAddress.setText(staticIpConfig.getIp());
				edSubnetMask.setText(staticIpConfig.getSubnet());
				edGatewayIP.setText(staticIpConfig.getGateway());
				etPrefDNS.setText(staticIpConfig.getPrefDns());
			} else {
				InstallerLog.e(TAG, "WorkOrder has static config but no saved data");
			}
		} else if(selectedIPconfig == 2) {
			PPPoEConfigTable pppoeTable = new PPPoEConfigTable();
			PPPoEConfig pppoeConfig = pppoeTable.get(workOrder.getDbID());
			if(pppoeConfig != null) {
				etPPPoEAccessConcentrator.setText(pppoeConfig.getAccessConcentrator());
				etPPPoEServiceName.setText(pppoeConfig.getServiceName());

				String authType = pppoeConfig.getAuthType();
				// Only "chap/pap", compared case-insensitively, selects position 1. Every other
				// stored value selects 0.
				spinnerAuthType.setSelection(authType.equalsIgnoreCase("chap/pap") ? 1 : 0);

				etPPPoEUsername.setText(pppoeConfig.getUsername());
				etPPPoEPassword.setText(pppoeConfig.getPassword());
			} else {
				InstallerLog.e(TAG, "WorkOrder has PPPoE config but no saved data");
			}
		}

		switchVLAN.setChecked(workOrder.isManagementVLANEnabled());
		// The VLAN ids are written even when their switch is off. In that case the field stays
		// hidden.
		etVLAN.setText(String.valueOf(workOrder.getManagementVLAN()));
		switchVLANData.setChecked(workOrder.isDataVLANEnabled());
		etVLANData.setText(String.valueOf(workOrder.getDataVLAN()));
	}

	@Override
	protected void onBaseDataLoaded() {
		super.onBaseDataLoaded();

		// The form is filled only when a work order was loaded. Otherwise the values applied in
		// onCreate remain.
		if (workOrder != null) {
			fillWorkOrderData();
		}
	}

	@Override
	public void toggleDeferOnBoarding(boolean isDeferred, String lastScreen) {
		super.toggleDeferOnBoarding(isDeferred, lastScreen);
		runOnUiThread(() -> {
			InstallerLog.d(TAG, "Toggling Defer Onboarding. Status :: " + isDeferred);
			if (isDeferred) {
				if (llDeferOnboard.getVisibility() != View.VISIBLE) {
					llDeferOnboard.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(lastScreen)) {
						showSnackbar(lastScreen);
					}
				}
			} else {
				llDeferOnboard.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Makes the tail of two hint messages clickable. One marks onboarding as deferred and opens
	 * the installation summary. The other marks it as skipped and opens the notes screen.
	 */
	private void setupTextViewClicks() {
		TextView msg4TV = (TextView)findViewById(R.id.txtMsg4);
		TextView msg5TV = (TextView)findViewById(R.id.txtMsg5);

		SpannableString str4 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_4));
		SpannableString str5 = new SpannableString(getString(R.string.wifi_dhcp_error_solution_5));

		ClickableSpan cs4 = new ClickableSpan() {
			@Override public void onClick(View textView) {

				installSummary.setOnBoardingStatus("Deferred OnBoarding");
				installSummary.setOnBoardingDetails("Not onboarded yet!");

				Intent intent = new Intent(IPConfigurationActivity.this, InstallationSummary.class);
				intent.putExtra("WorkOrderID", workOrderId);
				intent.putExtra("InstallSummary", installSummary);
				intent.putExtra("SM_TYPE", smType);
				startActivity(intent);
			}

			@Override public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};

		ClickableSpan cs5 = new ClickableSpan() {
			@Override public void onClick(View textView) {

				installSummary.setOnBoardingStatus("Skipped OnBoarding");
				installSummary.setOnBoardingDetails("Installer choose to skip SM OnBoarding!");

				Intent intent = new Intent(IPConfigurationActivity.this, InstallerNotesScreen.class);
				intent.putExtra("WorkOrderID", workOrderId);
				intent.putExtra("InstallSummary", installSummary);
				intent.putExtra("SM_TYPE", smType);
				startActivity(intent);
			}

			@Override public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				setupLinkTextColors(ds);
			}
		};

		// Each span runs from the keyword to the end of the string. The resource text must contain
		// "on-board" and "finish"; otherwise indexOf returns -1 and setSpan rejects the negative
		// start.
		str4.setSpan(cs4, str4.toString().indexOf("on-board"), str4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		str5.setSpan(cs5, str5.toString().indexOf("finish"), str5.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		msg4TV.setText(str4);
		msg5TV.setText(str5);
		// ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
		msg4TV.setMovementMethod(LinkMovementMethod.getInstance());
		msg5TV.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
