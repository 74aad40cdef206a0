/*
 * Provides the shared shell for installation screens: each subclass layout is inflated inside a
 * drawer layout with a toolbar, an SM status strip and a button area, and a navigation drawer
 * offers entries that depend on installation, quick-align, onboard, demo and engineering modes.
 * Work order ID, install summary and smType come from the launching intent or saved state, and the
 * work order is loaded through a cursor loader before onBaseDataLoaded runs. Status callbacks from
 * an SmStatusFragment update the strip and the shared smType and isSmDetected fields, which drawer
 * actions later read. Between onStart and onStop a Wi-Fi receiver is registered and Wi-Fi binding
 * is restored.
 */
package com.dallator.cnArcher.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.adapters.NavDrawerListAdapter;
import com.dallator.cnArcher.base.db.loaders.BaseCursorLoader;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.cnPilot.ClaimActivity;
import com.dallator.cnArcher.features.cnRanger.RangerSMConfigurationActivity;
import com.dallator.cnArcher.features.cnRanger.RangerSMInputActivity;
import com.dallator.cnArcher.features.description.SMDescriptionActivity;
import com.dallator.cnArcher.features.initialsetup.SlideScreen;
import com.dallator.cnArcher.features.initialsetup.TurnOnWiFiScreen;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.installsummary.InstallationSummary;
import com.dallator.cnArcher.features.ipconfig.IPConfigurationActivity;
import com.dallator.cnArcher.features.ipconfig.TurnOnWifiWithDHCP;
import com.dallator.cnArcher.features.legal.LegalActivity;
import com.dallator.cnArcher.features.login.CloudLoginActivity;
import com.dallator.cnArcher.features.onboard.OnboardDevice;
import com.dallator.cnArcher.features.quickalign.QuickAlignActivity;
import com.dallator.cnArcher.features.quickalign.QuickAlignSummaryActivity;
import com.dallator.cnArcher.features.report.ReportBugScreen;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.spectrum.SpectrumActivity;
import com.dallator.cnArcher.features.userguide.UserGuideActivity;
import com.dallator.cnArcher.features.welcome.NewUserHelper;
import com.dallator.cnArcher.features.workorder.AutoInstallActivity;
import com.dallator.cnArcher.features.workorder.AutoInstallActivityEPMP;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.features.workorder.WorkOrdersActivity;
import com.dallator.cnArcher.model.NavDrawerItem;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Analytics;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.Utility;

import java.io.File;
import java.util.ArrayList;

import org.snmp4j.smi.OID;

/**
 * Abstract because each concrete screen must supply onNextButtonInflated and onNextButtonClicked;
 * the SmStatusFragment callback interface is how the status fragment pushes SM state, color code,
 * frequency and bandwidth into this activity.
 */
public abstract class BaseDrawerActivity extends PermissionActivity implements SmStatusFragment.SmStatusFragmentCallback {

	/**
	 * Bound in setContentView; btnNext clicks go to onNextButtonClicked through onClick, while
	 * btnSkip and btnProceed clicks fall through to the superclass onClick.
	 */
	protected Button btnNext, btnSkip, btnProceed;
	/**
	 * showSingleNextButton displays child 0 and showSkipButton displays child 1.
	 */
	protected ViewFlipper nextFlipper;
	protected TextView txtNext;
	/**
	 * Created fresh on the home, quick-align, claim and spectrum screens, otherwise taken from the
	 * launching intent, and carried across recreation through saved state; it stays null when the
	 * intent has no summary.
	 */
	protected InstallSummary installSummary;
	private View mConnectView;
	private ImageView imgSM, imgAp;
    public NestedScrollView parentScroll;
	protected WorkOrderTable mTable;
	/**
	 * Read from the WorkOrderID extra; only values above zero start the work order loader, so 0
	 * means no work order.
	 */
	protected int workOrderId;
	/**
	 * Filled by onLoadFinished or restored state; while it is null the options menu is empty and
	 * startInstall treats the install as manual.
	 */
	protected volatile WorkOrder workOrder;
	private TextView tvSmStatus, tvStatusColorCode, tvStatusFrequency;
	/**
	 * True by default and possibly cleared by setContentView(int, boolean) before the drawer is
	 * built; it chooses between the cancel-installation and install-new-SM entries and gates the
	 * quick-align and onboard entries.
	 */
	private boolean isInstallationActivity = true;
	/**
	 * Counts drawer footer taps; ten taps enable engineering mode, and onPause resets it so the
	 * taps must happen without leaving the screen.
	 */
	private int versionClickCount;
	/**
	 * Holds the last parsed frequency until onSMBandwidthDetected formats it together with the
	 * bandwidth; 0 when parsing fails.
	 */
	private float frequency;
	/**
	 * Raised by onReboot so onSMNotDetected leaves the status strip alone; cleared by
	 * onRebootComplete.
	 */
	protected volatile boolean flagReboot = false;
	/**
	 * Created in setContentView on every screen except home and quick-align, so it stays null on
	 * those two.
	 */
	protected SmStatusFragment statusFragment;
	/**
	 * Set true by onSMStateChanged and false by onSMNotDetected; the spectrum drawer entry
	 * requires it.
	 */
	protected volatile boolean isSmDetected = false;

	protected DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	protected View mDrawerRoot;
    /**
     * Starts UNKNOWN, is read from the SM_TYPE extra on most screens and is overwritten by every
     * onSMStateChanged callback.
     */
    public SMType smType = SMType.UNKNOWN;


	/**
	 * Runs the initView hook first, then reads the work order ID and install summary from the
	 * intent only on a fresh start; on recreation onRestoreInstanceState supplies them instead.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InstallerLog.i(TAG, "onCreate()");
		// Created before anything else because onCreateLoader reads its URI.
		mTable = new WorkOrderTable();

		initView(savedInstanceState);

		if (savedInstanceState == null) {
			if (getIntent().hasExtra("WorkOrderID")) {
				workOrderId = getIntent().getIntExtra("WorkOrderID", 0);
				InstallerLog.d(TAG, "WorkOrder id: " + workOrderId);
				// An absent extra or 0 leaves the work order null; for example WorkOrderID 7
				// starts the loader that queries _id = 7.
				if (workOrderId > 0)
					initLoader(Constants.Loaders.LOADER_WORK_ORDER);
			} else {
				InstallerLog.d(TAG, "no WorkOrder id passed");
			}
			// Entry screens start a new install summary tied to the current work order ID instead
			// of taking one from the intent.
			if ((this instanceof HomeActivity) || (this instanceof QuickAlignActivity) || (this instanceof ClaimActivity)) {
				installSummary = new InstallSummary();
				installSummary.initDBRequired();
				installSummary.setWorkOrderID(workOrderId);
			}else if((this instanceof SpectrumActivity)){
                installSummary = new InstallSummary();
                installSummary.initDBRequired();
                installSummary.setWorkOrderID(workOrderId);
                smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
            } else {
				installSummary = getIntent().getParcelableExtra("InstallSummary");
                smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
			}
			
			// Copies smType into the summary so the screens it is passed to see the same family.
			if(installSummary != null)
			    installSummary.setSmType(smType);
		}
	}

	/**
	 * Reads back the values written by onSaveInstanceState; when nothing was saved getInt gives 0
	 * and getParcelable gives null. onBaseDataLoaded is called here because the loader is only
	 * started on a fresh start, and the menu is refreshed so the work order item matches.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		InstallerLog.d(TAG, "onRestoreInstanceState");
		workOrderId = savedInstanceState.getInt("WorkOrderID");
		workOrder = savedInstanceState.getParcelable("WorkOrder");
		installSummary = savedInstanceState.getParcelable("InstallSummary");
		InstallerLog.d(TAG, "onRestoreInstanceState. Restoring Work Order ( work order ID :: " + workOrderId + " ) and Install Summary (DB ID :: " + (installSummary != null ? installSummary.getDbID() : 0) + " )");
		onBaseDataLoaded();
		invalidateOptionsMenu();
	}

	/**
	 * Always installs the drawer shell layout and inflates the requested layout into its
	 * content_frame, so subclasses call setContentView as usual. Views are bound before hideAll
	 * and initNavigationDrawer, which both use them.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.drawer_activity);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerRoot = findViewById(R.id.drawer_root);
		View footerView = findViewById(R.id.drawer_footer);
		footerView.setOnClickListener(this);
		TextView v = (TextView) findViewById(R.id.tvAppVersion);
		v.setText("cnArcher 1.6.16");

		tvSmStatus = (TextView) findViewById(R.id.tvSmStatus);
		tvStatusColorCode = (TextView) findViewById(R.id.tvStatusColorCode);
		tvStatusFrequency = (TextView) findViewById(R.id.tvStatusFrequency);
		imgSM = (ImageView) findViewById(R.id.imgSM);
		imgAp = (ImageView) findViewById(com.dallator.cnMaestro.installer.R.id.imgAP);
		mConnectView = findViewById(R.id.connectView);
        parentScroll = findViewById(R.id.parentScroll);

		// Onboard mode hides the top frame of the shell.
		if(isOnBoardMode()){
            View top_frame = findViewById(R.id.top_frame);
            top_frame.setVisibility(View.GONE);
        }
        // Looks the fragment up by tag first so recreation reuses the existing instance instead of
        // adding a second one.
        if (!(this instanceof HomeActivity) && !(this instanceof QuickAlignActivity)) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			statusFragment = (SmStatusFragment) fragmentManager.findFragmentByTag(SmStatusFragment.TAG);
			if (statusFragment == null) {
				statusFragment = SmStatusFragment.newInstance(smType);
				// Added with no container view, so the fragment shows nothing itself and only
				// reports through the callback interface.
				fragmentManager.beginTransaction().add(statusFragment, SmStatusFragment.TAG).commit();
			}
		}

		LinearLayout container = (LinearLayout) findViewById(R.id.content_frame);
		LayoutInflater li = getLayoutInflater();
        // attachToRoot true places the subclass layout directly inside the content frame.
        li.inflate(layoutResID, container, true);
        findViewById(R.id.smStatusData).setOnClickListener(this);

		initNavigationDrawer();
		// The strip starts blank until the first SM callback arrives.
		hideAll();

		nextFlipper = (ViewFlipper) findViewById(R.id.nextFlipper); // More button Layout
		txtNext = (TextView) findViewById(R.id.txtNext);
		btnNext = (Button) findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
		btnSkip = (Button) findViewById(com.dallator.cnMaestro.installer.R.id.btnSkip);
		btnProceed = (Button) findViewById(R.id.btnProceed);
		// Lets the subclass configure the next button before its click listener is attached.
		onNextButtonInflated(btnNext);
		btnNext.setOnClickListener(this);
		btnSkip.setOnClickListener(this);
		btnProceed.setOnClickListener(this);

		if (isDemoMode())
			findViewById(R.id.tvDemoMode).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.tvDemoMode).setVisibility(View.GONE);

		// Dragging the scroll area dismisses an open soft keyboard; returning false lets the
		// scroll gesture continue normally.
		parentScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null && event.getAction() == MotionEvent.ACTION_MOVE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) { // keyboard is shown or not
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
	}

	protected void setContentView(int layoutResID, boolean isInstallationActivity) {
		// Stored before delegating because initNavigationDrawer, run inside setContentView, reads
		// the flag; a summary with deferred onboarding makes the screen count as a
		// non-installation screen.
		this.isInstallationActivity = isInstallationActivity && !(installSummary != null && installSummary.hasDeferredOnBoarding());
		setContentView(layoutResID);
	}

	/**
	 * Builds the entries in a fixed order that displayView switches on: 0 install or cancel, 1
	 * work orders, 2 quick align, 3 onboard, 4 spectrum, 5 settings, 6 Wi-Fi, 7 help, 8 forum, 9
	 * report bug, 10 demo, 11 legal, and 12 exit engineering mode only while that mode is on. Any
	 * reordering needs the same change in displayView. Entries given light_gray are greyed; when
	 * clicked, displayView answers them with a toast or, for spectrum, ignores them.
	 */
	@SuppressWarnings("ConstantConditions")
	public void initNavigationDrawer() {
		ArrayList<NavDrawerItem> items = new ArrayList<>();
		if (isInstallationActivity && !isQuickAlignMode())
            items.add(new NavDrawerItem(R.string.cancel_installation, R.drawable.ic_cancel));
        else if(!isQuickAlignMode() && !isOnBoardMode())
            items.add(new NavDrawerItem(R.string.install_new_sm, R.drawable.ic_add));
        else
            items.add(new NavDrawerItem(R.string.install_new_sm, R.drawable.ic_add, R.color.light_gray));
        items.add(new NavDrawerItem(R.string.work_orders, R.drawable.ic_work_order));

        if(isQuickAlignMode())
            items.add(new NavDrawerItem(R.string.exit_quick_align_mode, R.drawable.quick_mode_off));
        else if (!isInstallationActivity && !isOnBoardMode())
			items.add(new NavDrawerItem(R.string.quick_align, R.drawable.quick_mode_on));
		else
			items.add(new NavDrawerItem(R.string.quick_align, R.drawable.quick_mode_on, R.color.light_gray));

        if(isOnBoardMode())
            items.add(new NavDrawerItem(R.string.exit_onboard_mode, R.drawable.ic_on_boarding));
        else if (!isInstallationActivity && !isQuickAlignMode())
            items.add(new NavDrawerItem(R.string.onboard, R.drawable.ic_on_boarding));
        else
            items.add(new NavDrawerItem(R.string.onboard, R.drawable.ic_on_boarding, R.color.light_gray));


        if(this instanceof HomeActivity)
            items.add(new NavDrawerItem(R.string.spectrum_analysis, R.drawable.ic_spectrum));
        else
            items.add(new NavDrawerItem(R.string.spectrum_analysis, R.drawable.ic_spectrum, R.color.light_gray));

        items.add(new NavDrawerItem(R.string.settings, R.drawable.ic_settings));
		items.add(new NavDrawerItem(R.string.wifi, R.drawable.ic_action_wifi));
		items.add(new NavDrawerItem(R.string.help, R.drawable.ic_help));
		items.add(new NavDrawerItem(R.string.community_forum, R.drawable.ic_forum));
		items.add(new NavDrawerItem(R.string.report_bug, R.drawable.ic_bug));
		if(isDemoMode())
			items.add(new NavDrawerItem(R.string.exit_demo_mode, R.drawable.ic_demo_exit));
		else
			items.add(new NavDrawerItem(R.string.demo_mode, R.drawable.ic_demo));
		items.add(new NavDrawerItem(R.string.legal, R.drawable.ic_legal));

		// Only in engineering mode does the list grow to thirteen entries.
		if (getPrefManager().getBoolean("IsEngineeringMode"))
			items.add(new NavDrawerItem(R.string.exit_eng_mode, R.drawable.ic_eng));

		// drawer menu
		RecyclerView mDrawerList = (RecyclerView) findViewById(R.id.left_drawer);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mDrawerList.setLayoutManager(linearLayoutManager);

        NavDrawerListAdapter adapter = new NavDrawerListAdapter(items);
        // The adapter reports the clicked position, and displayView maps it to an action.
        adapter.setClickListener((view, position) -> displayView(position));
        mDrawerList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mDrawerList.setAdapter(adapter);


		// enabling action bar app icon and behaving it as toggle button
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Home-as-up shows the drawer toggle icon; onOptionsItemSelected opens or closes the
		// drawer when it is tapped.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The toggle must exist before onPostCreate and onConfigurationChanged use it, so
		// setContentView has to be called during onCreate.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0) {
			public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
			}
		};
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}

	/**
	 * The work order menu is inflated only once a work order exists; onLoadFinished and
	 * onRestoreInstanceState invalidate the menu so it appears after loading.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (workOrder != null)
			getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (mDrawerLayout.isDrawerOpen(mDrawerRoot)) {
					mDrawerLayout.closeDrawer(mDrawerRoot);
				} else {
					mDrawerLayout.openDrawer(mDrawerRoot);
				}
				return true;

			// Reachable only with a work order, since the menu exists only then; the toast shows
			// the work order label, two spaces and the customer ID, plus the customer name in
			// parentheses when present, e.g. C123 (Site A).
			case R.id.menu_work_order:
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append(getString(R.string.work_order)).append("  ").append(workOrder.getCustomerId());
                if (!TextUtils.isEmpty(workOrder.getCustomerName()))
                    strBuilder.append(" (").append(workOrder.getCustomerName()).append(")");
                Toast.makeText(this, strBuilder.toString(), Toast.LENGTH_SHORT).show();
                return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Registering here pairs with unregistering in onStop, so the receiver is live only while the
	 * screen is visible, and the Wi-Fi binding check runs on every return to the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		InstallerLog.i(TAG, "onStart()");
        registerConnectivityChangedEnableBroadcastReceiver();
        setAutoBindingOnIfChangedAtRunTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		InstallerLog.i(TAG, "onResume()");

		// Warns on every resume while the stored SM LAN IP does not validate.
		if (!Utility.isValidIP(Utility.readSMIP()))
			showSnackbar("Invalid SM LAN IP configured.");
	}

	/**
	 * Status polling stops here and the footer tap count restarts from zero.
	 */
	@Override
	protected void onPause() {
		versionClickCount = 0;
		InstallerLog.i(TAG, "onPause()");
		if (statusFragment != null)
            statusFragment.stopStatusUpdates();
		super.onPause();
	}

	protected void unRegisterConnectivityChangedBroadcastReceiver() {
        unregisterReceiver(connectivityChangedReceiver);
    }

	/**
	 * Both Wi-Fi network state and supplicant connection changes are delivered, but the receiver
	 * acts only on network state.
	 */
	protected void registerConnectivityChangedEnableBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(connectivityChangedReceiver, filter);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (installSummary != null) {
			InstallerLog.d(TAG, "onSaveInstanceState. Saving WorkOrder with ID :: " + workOrderId + " And Install Summary with ID :: " + installSummary.getWorkOrderID());
			// These keys must match the ones read in onRestoreInstanceState. None of them is
			// written when installSummary is null.
			outState.putInt("WorkOrderID", workOrderId);
			// workOrder may be null here; it is stored as null and read back as null on restore.
			outState.putParcelable("WorkOrder", workOrder);
			outState.putParcelable("InstallSummary", installSummary);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		InstallerLog.i(TAG, "onStop()");
		unRegisterConnectivityChangedBroadcastReceiver();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		InstallerLog.i(TAG, "onDestroy()");
		super.onDestroy();
	}

	/**
	 * Back first closes an open drawer; otherwise a subclass may consume it through
	 * handleBackPress, and only unhandled presses reach the default behavior.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerRoot)) {
			mDrawerLayout.closeDrawer(mDrawerRoot);
		} else {
			InstallerLog.i(TAG, "onBackPressed()");
			boolean handled = handleBackPress();
			if (!handled)
				super.onBackPressed();
		}
	}

	/**
	 * Maps a drawer position from initNavigationDrawer to an action and closes the drawer
	 * afterwards whichever branch ran.
	 */
	protected void displayView(int position) {
		switch (position) {
		case 0:
			// Position 0 is refused in quick-align and onboard modes. On an installation screen it
			// cancels; otherwise it starts a new install only when no upgrade is flagged and the
			// SM icon is visible, which is how SM presence is judged here.
			if (isQuickAlignMode()) {
				Toast.makeText(this, getString(R.string.for_new_install_exit_quick_align), Toast.LENGTH_SHORT).show();
			} else {
                if (isOnBoardMode()) {
                    Toast.makeText(this, getString(R.string.for_new_install_exit_onboard), Toast.LENGTH_SHORT).show();
                } else {
                    if (isInstallationActivity)
                        cancelInstallation();
                    else if(isSWUpgradeNeeded()) {
                        showSnackbar("SM software upgrade required");
                    } else if(imgSM.getVisibility() == View.VISIBLE) {
                        startInstall();
                    }else {
                        showSnackbar("No SM detected. Please connect to SM first.");
                    }
                }
			}
			break;
		case 1:
			startActivity(new Intent(this, WorkOrdersActivity.class));
			break;
		case 2:
			enterExitQuickAlign();
			break;
		case 3:
			enterExitOnBoardMode();
			break;
        // Spectrum works only from the home screen and only with a detected SM; on other screens
        // the greyed entry does nothing.
        case 4:
            if(this instanceof HomeActivity) {
                if(isSmDetected) {
                    startActivity(SpectrumActivity.Companion.newIntent(this, smType));
                } else {
                    Toast.makeText(getApplicationContext(), R.string.err_no_sm, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case 5:
			startActivity(new Intent(this, CnArcherSettings.class));
			break;
        case 6:
			startActivity(new Intent(this, TurnOnWiFiScreen.class));
			break;
        case 7:
            startActivity(new Intent(this, UserGuideActivity.class));
			break;
        case 8:
			openCommunityForum();
			break;
        case 9:
			startActivity(new Intent(this, ReportBugScreen.class));
			break;
        case 10:
            enterExitDemoMode();
			break;

        case 11:
			startActivity(new Intent(this, LegalActivity.class));
			break;
        // Present only in engineering mode. Leaving deletes the stored software manifest, clears
        // the flag and restarts the task at home with the Wi-Fi reset extra, the reverse of the
        // footer tap path in onClick.
        case 12:
            File file = new File(AppConfig.SOFTWARE_MANIFEST_PATH);
            if (file.exists()) {
                boolean result = file.delete();
                InstallerLog.i(TAG, "" + "Deleting existing manifest. Result: " + result);
            }

            Analytics.logEngModeExit();
            getPrefManager().putBoolean("IsEngineeringMode", false);
            Toast.makeText(getApplicationContext(), "Engineering mode disabled.", Toast.LENGTH_SHORT).show();
            Intent homeScreenIntent = new Intent(this, HomeActivity.class);
            homeScreenIntent.putExtra("EXTRA_RESET_WIFI", true);
            // NEW_TASK with CLEAR_TASK replaces the whole back stack, so no screen from the old
            // mode remains.
            homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeScreenIntent);
			break;
		}

		mDrawerLayout.closeDrawer(mDrawerRoot);
	}

	/**
	 * Toggles quick-align mode. Leaving from the link test screen calls
	 * changeSNMPPermissionOnSM(false) and relies on the permission callbacks to restart; the
	 * summary screen returns home; other screens log a cancel (except the quick-align screen and
	 * demo mode) and restart. Entering is refused with a toast in onboard mode or on an
	 * installation screen.
	 */
	private void enterExitQuickAlign() {
		if (isQuickAlignMode()) {
			if (this instanceof SMLinkTest) {
				if (!isDemoMode())
					Analytics.logQACancel(smType);
                changeSNMPPermissionOnSM(false);
			} else {
				if (this instanceof QuickAlignSummaryActivity) {
					Intent mainActivity = new Intent(this, HomeActivity.class);
					mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainActivity);
				} else {
					if (!isDemoMode() && !(this instanceof QuickAlignActivity))
						Analytics.logQACancel(smType);
					restartInstallation();
				}
			}
		} else if (isOnBoardMode()) {
			Toast.makeText(this, getString(R.string.for_quick_align_exit_onboard), Toast.LENGTH_LONG).show();
		} else if (isInstallationActivity) {
			Toast.makeText(this, getString(R.string.for_quick_align_exit_new_install), Toast.LENGTH_LONG).show();
		} else {
			launchMode(QuickAlignActivity.class);
		}
	}

	/**
	 * Mirrors the quick-align toggle: leaving onboard mode restarts the task at home, entering
	 * opens the claim screen, and entering is refused while quick-align mode or an installation is
	 * active.
	 */
	private void enterExitOnBoardMode() {
        if (isOnBoardMode()) {
            Intent mainActivity = new Intent(this, HomeActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
        } else if (isQuickAlignMode()) {
            Toast.makeText(this, getString(R.string.for_onboard_exit_quick_align), Toast.LENGTH_LONG).show();
        } else if (isInstallationActivity) {
            Toast.makeText(this, getString(R.string.for_onboard_exit_new_install), Toast.LENGTH_LONG).show();
        } else {
            launchMode(ClaimActivity.class);
        }
    }

	/**
	 * Flips the stored demo flag, logs the matching analytics event, then restarts the task at
	 * home with a Wi-Fi reset when the app is configured, or at the setup slide screen when it is
	 * not, so every screen is rebuilt with the new mode.
	 */
	private void enterExitDemoMode() {
        boolean isDemoMode = !isDemoMode();
            if(isDemoMode)
                Analytics.logDemoStart();
            else
                Analytics.logDemoExit();
            getPrefManager().putBoolean("IsDemoMode", isDemoMode);

			Intent mainActivity;
			if (NewUserHelper.INSTANCE.isAppConfigured()) {
				mainActivity = new Intent(this, HomeActivity.class);
				mainActivity.putExtra("EXTRA_RESET_WIFI", true);
			} else {
				mainActivity = new Intent(this, SlideScreen.class);
			}
			mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainActivity);
	}

	/**
	 * Reads an upgrade flag kept as the Boolean tag of the software-version view in the current
	 * layout; a missing view, a missing tag or a non-Boolean tag all give false because the
	 * exception is swallowed.
	 */
	private boolean isSWUpgradeNeeded() {
		boolean isSWUpgradeNeeded = false;
		try {
			TextView version = (TextView) findViewById(R.id.txtSoftwareVersion);
			if (version.getTag() != null)
				isSWUpgradeNeeded = (boolean) version.getTag();
		} catch (Exception e) {
		}
		return isSWUpgradeNeeded;
	}

	/**
	 * Resets link-test preferences, deletes all incomplete install summaries and the link test
	 * results for the work order (0 without one), and stamps the start time on the summary, which
	 * must already exist. Without a work order the install is manual and goes straight to the
	 * input screen.
	 */
	private void startInstall() {
		getPrefManager().putInt("TAG_VALUE", 0);
		getPrefManager().putBoolean("FIRST_TIME_LINK_TEST", true);

		InstallSummaryTable installSummaryTable = new InstallSummaryTable();
		int incompleteInstlCount = installSummaryTable.deleteAllIncomplete();
		if (incompleteInstlCount > 0) {
			InstallerLog.d(TAG, incompleteInstlCount + " incomplete InstallSummary deleted");
		}
		int woId = (workOrder != null ? workOrder.getDbID() : 0);
		int count = new LinkTestResultTable().delete(woId);
		InstallerLog.i(TAG, "WorkOrder:" + woId + " Deleted Link Tests:" + count);
		long startTimeStamp = System.currentTimeMillis();
		installSummary.setStartTimeStamp(startTimeStamp);
        installSummary.setSmType(smType);
		if (workOrder != null) {
            Intent activity;
			// Work Order installation. Check SM type compatibility
            if (TextUtils.isEmpty(workOrder.getProduct()))
                workOrder.setProduct(SMType.PMP.toString()); // work orders without a product default to PMP
            // Checks run in this order: a missing product is treated as PMP, an ePMP order is
            // refused in demo mode, and any product that differs from the detected family is
            // refused.
            if (SMType.ePMP.toString().equals(workOrder.getProduct()) && isDemoMode()) {
				showDialog("Error", "Demo mode not supported for ePMP Work Orders.");
				return;
			}
            // Compares enum names as strings; for example, product PMP with a detected ePMP device
            // shows the mismatch dialog and nothing is started.
            if (!smType.toString().equals(workOrder.getProduct())) {
                showDialog("Device Type Mismatch", "Selected work order & connected device type mismatch.\n"
                        + "Expected: " + workOrder.getProduct() + "\nConnected: " + smType.toString());
                return;
            }
			// The start time reaches the stored work order only after the checks pass, so a
			// refused start leaves the row untouched.
			workOrder.setStartTimeStamp(startTimeStamp);
			new WorkOrderTable().update(workOrder);
			installSummary.setMode(workOrder.getMode());
			if (workOrder.isAutomated(this)) {
				InstallerLog.d(TAG, "WorkOrder mode is automated");
                // Automated orders skip the input screen: ePMP and PMP get their own auto-install
                // screens, and any other family goes to the ranger configuration screen.
                if(smType == SMType.ePMP)
                    activity = new Intent(this, AutoInstallActivityEPMP.class);
                else if(smType == SMType.PMP)
                    activity = new Intent(this, AutoInstallActivity.class);
                else
                    activity = new Intent(this, RangerSMConfigurationActivity.class);
                setExtras(activity);
				startActivity(activity);
				return;
			}
		} else {
			installSummary.setMode("MANUAL");
		}
        Intent intent;

        // Every family except cnRanger uses the common SM input screen.
        if(smType != SMType.cnRanger)
            intent = new Intent(this, SMInputActivity.class);
        else
            intent = new Intent(this, RangerSMInputActivity.class);
		setExtras(intent);
		startActivity(intent);
	}

	/**
	 * Called on the intent right before startInstall launches the next screen.
	 */
	protected void setExtras(Intent intent) {
		// Method can be overridden to pass extra data to activity
	}

	/**
	 * Both this and the error callback restart the installation when isReadOnly is false, so a
	 * cancel that waits for a permission change proceeds whether or not the change succeeded.
	 */
	@Override
	public void onSNMPPermissionChanged(boolean isReadOnly) {
		super.onSNMPPermissionChanged(isReadOnly);
		if (!isReadOnly) {
			handleSNMPReadOnly();
		}
	}

	@Override
	public void onSNMPPermissionError(boolean isReadOnly, String error) {
		super.onSNMPPermissionError(isReadOnly, error);
		if (!isReadOnly) {
			handleSNMPReadOnly();
		}
	}

	/**
	 * Clears the stored DHCP static IP, then dismisses any progress dialog and restarts on the UI
	 * thread, so it can be called from any thread.
	 */
	protected void handleSNMPReadOnly() {
		getPrefManager().put("DHCPStaticIp", "");

		runOnUiThread( () -> {
			stopProgressDialog();
			restartInstallation();
		});
	}

	/**
	 * Deletes the current summary row when it has a database ID and the link test results for
	 * workOrderId, then restarts the task at home with the Wi-Fi reset extra.
	 */
	protected void restartInstallation() {
		if (installSummary != null && installSummary.getDbID() > 0) {
			InstallerLog.d(TAG, "Install cancelled! Deleting InstallSummary: " + installSummary.getDbID());
			new InstallSummaryTable().deleteById(installSummary.getDbID());
		}
		int count = new LinkTestResultTable().delete(workOrderId);
		InstallerLog.i(TAG, "WorkOrder:" + workOrderId + " Deleted Link Tests:" + count);

		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_RESET_WIFI", true);
		startActivity(intent);
	}

	/**
	 * Titles go to the support toolbar; before setSupportActionBar has run the call is dropped.
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(title);
	}

	/**
	 * Syncing here sets the toggle icon to match the drawer state after any restore.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the detected flag at once, but during a reboot leaves the strip unchanged so the
	 * rebooting state stays visible.
	 */
	@Override
	public void onSMNotDetected(String errorMessage) {
		InstallerLog.d(TAG, "onSMNotDetected");
		isSmDetected = false;
		if(flagReboot){
			return;
		}
		runOnUiThread(() -> {
			if (tvSmStatus != null) {
				hideAll();
				showText(tvSmStatus, getString(R.string.no_sm_detected));
			}
		});
	}

	/**
	 * Stores the reported family and marks the SM as detected before touching views. The link
	 * graphic and AP icon show for REGISTERED in any letter case, or for PTP exactly IN SESSION;
	 * any other state blanks the strip first. The SM icon is then made visible, which displayView
	 * and onClick read as SM presence.
	 */
	@Override
	public void onSMStateChanged(String state, SMType smType) {
		this.smType = smType;
        isSmDetected = true;
		boolean isHomeActivity = this instanceof HomeActivity;
		runOnUiThread(() -> {
            // Returns early while the views have not been bound.
            if(imgSM == null)
                return;

			if ("REGISTERED".equalsIgnoreCase(state)) {
				mConnectView.setVisibility(View.VISIBLE);
				imgAp.setVisibility(View.VISIBLE);
			} else if (smType == SMType.PTP && "IN SESSION".equals(state)) {
                mConnectView.setVisibility(View.VISIBLE);
				imgAp.setVisibility(View.VISIBLE);
			} else {
				hideAll();
			}
			imgSM.setVisibility(View.VISIBLE);
			showText(tvSmStatus, state);
		});
	}

	/**
	 * Gives N/A when installSummary is null; a null version from the summary comes back as null,
	 * which logAgentTimeout turns into N/A.
	 */
	public String getSoftwareVersion(){
		String swVersion = "N/A";
		try {
			swVersion = installSummary.getSoftwareVersion();
		} catch (NullPointerException ex) {
		}
		return swVersion;
	}

	public SMType getSmType(){
        return smType;
    }

	/**
	 * Labels the value by family: SSID for ePMP, PCI for cnRanger (also stored in the summary),
	 * color code for every other family.
	 */
	@Override
	public void onSMColorCodeDetected(String swColorCode) {
		if(smType == SMType.ePMP)
			showText(tvStatusColorCode, getString(R.string.status_sm_SSID, swColorCode));
		else if(smType == SMType.cnRanger) {
			installSummary.setPci(swColorCode);
			showText(tvStatusColorCode, getString(R.string.status_sm_pci, swColorCode));
		} else {
			showText(tvStatusColorCode, getString(R.string.status_sm_color_code, swColorCode));
		}
	}

	/**
	 * Only stores the value; onSMBandwidthDetected displays it, so this callback must come first.
	 * Families other than ePMP and cnRanger are divided by 1000, e.g. 5745000 becomes 5745.0, and
	 * unparsable input gives 0.
	 */
	@Override
	public void onSMFrequencyDetected(String swFrequency) {
		try{
			frequency = Float.valueOf(swFrequency);
			if(smType != SMType.ePMP && smType != SMType.cnRanger) {
                frequency = frequency / 1000;
            }
		} catch (Exception ex) {
			frequency = 0;
		}
	}

	/**
	 * Formats the last stored frequency together with the bandwidth; if no frequency has arrived
	 * yet it shows 0.
	 */
	@Override
	public void onSMBandwidthDetected(String swBandwidth) {
        showText(tvStatusFrequency, getString(R.string.status_sm_frequency, frequency, swBandwidth));
	}

	@Override
	public void onSMImeiDetected(String swImei) {
    }

	/**
	 * Null views are ignored, and posting to the UI thread lets status callbacks call this from
	 * any thread.
	 */
	private void showText(final TextView tv, final String t) {
		if (tv == null) return;
		runOnUiThread(() -> {
            tv.setText(t);
            tv.setVisibility(View.VISIBLE);
        });
	}

	/**
	 * Uses INVISIBLE rather than GONE so the strip keeps its size; hiding imgSM also makes the
	 * install entry and the SM details tap treat the SM as absent. Needs the views bound in
	 * setContentView.
	 */
	private void hideAll() {
		tvStatusColorCode.setVisibility(View.INVISIBLE);
		tvStatusColorCode.setText("");
		tvStatusFrequency.setVisibility(View.INVISIBLE);
		tvStatusFrequency.setText("");
		mConnectView.setVisibility(View.INVISIBLE);
		imgAp.setVisibility(View.INVISIBLE);
		imgSM.setVisibility(View.INVISIBLE);
	}

	/**
	 * A device with no browser raises ActivityNotFoundException, which gets its own message; any
	 * other failure gets a generic one.
	 */
	private void openCommunityForum() {
		try {
			final Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://community.vendor.example/t5/cnArcher-Beta/bd-p/cnArcher_Beta"));
			startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			showSnackbar("No Web Browser Client Found.");
		} catch (Exception e) {
			showSnackbar("Error in opening Community Forum link.");
		}
	}

	/**
	 * Handles the next button, the drawer footer and the SM status area; every other view goes to
	 * the superclass.
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case com.dallator.cnMaestro.installer.R.id.btnNext:
                onNextButtonClicked(v);
                break;
            case R.id.drawer_footer:
                // On the tenth tap the counter resets; if engineering mode is off it sets the flag
                // and the keyCountry preference, deletes the stored software manifest and restarts
                // the task at home with a Wi-Fi reset, otherwise it only shows a toast.
                ++versionClickCount;
                if (versionClickCount == 10) {
                    versionClickCount = 0;
                    if (!getPrefManager().getBoolean("IsEngineeringMode")) {
                        Analytics.logEngModeStart();
                        getPrefManager().putBoolean("IsEngineeringMode", true);
                        getPrefManager().putString("keyCountry", "1");
                        Toast.makeText(getApplicationContext(), "Engineering mode enabled.", Toast.LENGTH_SHORT).show();
                        Intent homeScreenIntent = new Intent(this, HomeActivity.class);
                        homeScreenIntent.putExtra("EXTRA_RESET_WIFI", true);
                        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        File file = new File(AppConfig.SOFTWARE_MANIFEST_PATH);
                        if (file.exists()) {
                            boolean result = file.delete();
                            InstallerLog.i(TAG, "" + "Deleting existing manifest. Result: " + result);
                        }
                        startActivity(homeScreenIntent);

                    } else {
                        Toast.makeText(getApplicationContext(), "Engineering mode is already enabled.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.smData:
            case R.id.smStatusData:
                // SM details open only while the SM icon is visible; from home the SNMP reset
                // extra is added.
                if(imgSM.getVisibility() == View.VISIBLE) {
                    Intent intent = new Intent(this, SMDescriptionActivity.class);
                    if (this instanceof HomeActivity)
                        intent.putExtra("EXTRA_RESET_SNMP", true);
                    intent.putExtra("SM_TYPE", smType);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_sm_detected, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
	}

	public int getColorCode() {
		return 0;
	}

	/**
	 * Runs in onCreate before intent extras are read, so on a fresh start installSummary is still
	 * null and workOrderId still 0 at this point.
	 */
	protected void initView(Bundle savedInstanceState) {

	}

	protected CambiumApplication getApp() {
		// The cast assumes the application object is the app's own application class.
		return (CambiumApplication) getApplication();
	}

	/**
	 * Called from setContentView before the next button's click listener is attached.
	 */
	protected abstract void onNextButtonInflated(Button btnNext);

	/**
	 * Receives btnNext clicks dispatched by onClick.
	 */
	protected abstract void onNextButtonClicked(View v);

	/**
	 * Return true to consume a back press that was not used to close the drawer.
	 */
	protected boolean handleBackPress() {
		return false;
	}

	/**
	 * Every loader ID gets the same query, the work order table filtered by _id equal to
	 * workOrderId, so the loader must start only after workOrderId is set, as onCreate does.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		BaseCursorLoader loader = new BaseCursorLoader(this, mTable.getUri(), null, "_id=?", new String[] { workOrderId + "" }, null);
		return loader;
	}

	/**
	 * Converts the cursor into a work order through DbUtil; a match triggers onBaseDataLoaded, no
	 * match is only logged, and the menu is refreshed in both cases.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onLoadFinished(loader, cursor);
		workOrder = DbUtil.get(cursor, mTable);
		if (workOrder != null) {
			InstallerLog.d(TAG, "WorkOrder fetched from db with ID :: " + workOrderId);
			onBaseDataLoaded();
		} else {
			InstallerLog.e(TAG, "No WorkOrder fetched from db");
		}
		invalidateOptionsMenu();
	}

	/**
	 * Checks run in a fixed order: a cloud-login screen with deferred onboarding just finishes,
	 * unlogged; otherwise the cancel is logged outside demo mode. Quick-align mode then returns,
	 * demo mode or ePMP restart at once, and the alignment screen handles the cancel itself.
	 */
	private void cancelInstallation() {
		InstallerLog.d(TAG, "User cancelled installation.");
        boolean isCloudLogin = this instanceof CloudLoginActivity;
        if (isCloudLogin && ((CloudLoginActivity)this).isDeferredOnBoarding()) {
            finish();
            return;
        }

		// Analytics
        if (!isDemoMode())
            Analytics.logInstallCancel(installSummary);

		// In quick-align mode only the link test and AP scan screens, outside demo mode and for
		// non-ePMP families, send the permission change; nothing else happens here either way.
		if (isQuickAlignMode()) {
            if (!isDemoMode() && smType != SMType.ePMP) {
                if ((this instanceof SMLinkTest) || (this instanceof ScanPMPAPScreen)) {
                    changeSNMPPermissionOnSM(false);
                }
            }
			return;
		}

        if (isDemoMode() || smType == SMType.ePMP) {
            restartInstallation();
            return;
        }

        if (this instanceof AlignmentActivity) {
            ((AlignmentActivity) this).handleCancelInstall();
            // Leaving SNMP permission as is
            return;
        }

        // Defaults to sending the change; it is skipped when the IP screen's fragment already
        // reports SNMP read-only (an error reading it keeps the default) and on the DHCP Wi-Fi,
        // cloud login, onboard and summary screens.
        boolean changePermission = true;
        if (this instanceof IPConfigurationActivity) {
            try {
                IPConfigurationActivity activity = (IPConfigurationActivity)this;
                if (activity.pmpFragment.isSNMPReadOnly())
                    changePermission = false;
            } catch (Exception ex) {
            }

        } else if ((this instanceof TurnOnWifiWithDHCP) || isCloudLogin || (this instanceof OnboardDevice)
                        || (this instanceof InstallationSummary)) {
            // Skip explicit SNMP permission disable step.
            changePermission = false;
        }

        // When the change is sent, the restart waits for onSNMPPermissionChanged or
        // onSNMPPermissionError; otherwise handleSNMPReadOnly restarts now.
        if (changePermission) {
            startProgressDialog(getString(R.string.disabling_snmp_msg));
            changeSNMPPermissionOnSM(false);
        } else {
            handleSNMPReadOnly();
        }
	}

	/**
	 * CLEAR_TOP alone means that if the target is already in the back stack, every screen above it
	 * is cleared.
	 */
	private void launchMode(Class target) {
		Intent intent = new Intent(this, target);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Stops polling and raises flagReboot so not-detected callbacks leave the strip alone, then
	 * after one second shows REBOOTING through onSMStateChanged, which also marks the SM as
	 * detected; onRebootComplete undoes both.
	 */
	public void onReboot() {
        statusFragment.stopStatusUpdates();
		flagReboot = true;
        tvSmStatus.postDelayed(() -> onSMStateChanged("REBOOTING", smType), 1000);
	}

	public void onRebootComplete() {
		flagReboot = false;
        // Polling restarts only on screens that have a status fragment.
        if(statusFragment != null)
            statusFragment.startStatusUpdates();
	}

	/**
	 * On a connected Wi-Fi network-state broadcast, binds to Wi-Fi when the auto-binding
	 * preference is on and no network is bound yet; supplicant changes are only logged.
	 */
	BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			InstallerLog.d(TAG, "connectivityChangedReceiver");
			String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info != null && info.isConnected()) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String ssid = wifiInfo.getSSID();
					InstallerLog.d(TAG, "Wifi Connected to " + ssid);
                    if(getPrefManager().getInt("auto_binding_wifi_on") == PrefManager.VALUE_AUTO_BINDING_WIFI_ON
                            && NetworkUtil.getBoundNetworkInfo() == null)
                        doWifiBinding();
                }
			}
		}
	};

	/**
	 * Drops an existing binding to mobile data first, then asks NetworkBinding to bind back to
	 * Wi-Fi with the disabled-at-runtime value, showing a progress dialog while binding runs.
	 */
	private void setAutoBindingOnIfChangedAtRunTime() {
		NetworkInfo mBoundNetworkInfo = NetworkUtil.getBoundNetworkInfo();
		if (mBoundNetworkInfo != null && mBoundNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			// Bound via mobile data
			// Reset network binding and bind to wifi
			NetworkBinding.disableNetworkBinding();
		}
		new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
			@Override
			public void onBindingStarted() {
				InstallerLog.d(TAG, "Wifi network onBindingStarted invoked");
				startProgressDialog(getString(R.string.enabling_wifi_binding));
			}

			@Override
			public void onBindingSuccessful() {
				stopProgressDialog();
			}

			@Override
			public void onBindingNotSuccessful(int requestCode, String message) {
				stopProgressDialog();
			}
		}).bindBackToWifi(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME);
	}

    /**
     * Uses the same progress handling as the onStart path, but every dialog change is posted to
     * the UI thread.
     */
    private void doWifiBinding() {
        new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
            @Override
            public void onBindingStarted() {
                InstallerLog.d(TAG, "Wifi network onBindingStarted invoked");
                runOnUiThread(() -> startProgressDialog(getString(R.string.enabling_wifi_binding)));
            }

            @Override
            public void onBindingSuccessful() {
                runOnUiThread(() -> stopProgressDialog());
            }

            @Override
            public void onBindingNotSuccessful(int requestCode, String message) {
                runOnUiThread(() -> stopProgressDialog());
            }
        }).bindToWifi();
    }

	/**
	 * Switches the button area to child 1; showSingleNextButton switches back to child 0.
	 */
	protected void showSkipButton() {
		nextFlipper.setDisplayedChild(1);
	}

	protected void showSingleNextButton() {
		nextFlipper.setDisplayedChild(0);
	}

	/**
	 * Records an agent timeout for the OID with the screen class name, family, software version
	 * and time; a null family becomes UNKNOWN and an empty version N/A, and any failure is only
	 * logged so callers never see an exception.
	 */
	protected void logAgentTimeout(OID oid) {
		try {
			String screen = getClass().getSimpleName();
			long timestamp = System.currentTimeMillis();
			SMType smType = getSmType();
			if (smType == null)
				smType = SMType.UNKNOWN;
			String swVersion = getSoftwareVersion();
			if (TextUtils.isEmpty(swVersion))
				swVersion = "N/A";
			Utility.logAgentTimeout(screen, smType, swVersion, oid, timestamp);
		} catch (Exception e) {
			InstallerLog.e(TAG, "Error logging agent timeout: " + e.getMessage());
			InstallerLog.e(TAG, e);
		}
	}

    protected final void scrollTo(View view) {
        if (view == null)
            return;

        // getTop is measured from the view's own parent, so the position is exact only when that
        // parent is the scroll view's content.
        parentScroll.scrollTo(0, view.getTop());
    }

    /**
     * To hide keyboard
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window provides a usable token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * To show keyboard
     */
    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 requests an explicit show; the keyboard targets the view only if it has focus.
        imm.showSoftInput(view, 0);
    }

    public View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if(v instanceof EditText) {
                }
            }
        }
    };
}
