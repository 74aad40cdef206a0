/*
 * Looks up an installed subscriber module by MAC address on the management server and hands the
 * result to the host activity through OnDeviceFetchedListener. onCreate takes the server type, URL
 * and user either from the InstallSummary or from the settings. If the last login matches, it goes
 * straight to onLoggedIn; otherwise login() must be called first, and it is called again when
 * CloudLoginActivity returns credentials. onLoggedIn queries the device's status, and if the
 * device is not managed it pages through the onboarding queue. It may also start a static sync
 * chain (fetchAPs, then getTowers, then fetchConfigTemplates, then handleSyncSuccess) that
 * refreshes the local AP, tower and config-template stores at most once a day. UI feedback goes
 * through a weakly held CambiumBaseActivity, and quick-align mode sends outcomes to a
 * LocationUpdateCallback instead of onboarding.
 */
package com.dallator.cnArcher.features.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.network.LoginHelper;
import com.dallator.cnArcher.base.network.User;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.database.APTable;
import com.dallator.cnArcher.database.APePMPScanResultTable;
import com.dallator.cnArcher.database.TowerTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.onboard.LocationUpdateCallback;
import com.dallator.cnArcher.features.onboard.OnboardHelper;
import com.dallator.cnArcher.features.scan.APModel;
import com.dallator.cnArcher.features.workorder.AutoInstallActivity;
import com.dallator.cnArcher.model.ClaimResult;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.DeviceStatusResponse;
import com.dallator.cnArcher.model.GenericErrorResponse;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.model.TemplateData;
import com.dallator.cnArcher.model.Tower;
import com.dallator.cnArcher.services.OnboardServices;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.Utility;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Helper Fragment to provide convenience APIs for Auto-Install cnMaestro operations
 */
public class CloudLoginFragment extends CambiumBaseFragment {

    /**
     * Log tag used by both the instance methods and the static sync chain, which has no fragment
     * instance to draw on.
     */
    public static final String TAG = CloudLoginFragment.class.getSimpleName();

    /**
     * Holds the same key that fetchAPs passes as a literal to has(), so the two must stay
     * identical for the presence check and the read to agree.
     */
    private static final String TOTAL_COUNT = "totalCount";
    /**
     * Prefix for most error strings, e.g. ERR + 404 + ", " + message gives "Error 404, message".
     */
    private static final String ERR = "Error ";
    /**
     * Request code for CloudLoginActivity. onActivityResult handles only this code.
     */
    private static final int REQUEST_CODE_LOGIN = 101;

    /**
     * Becomes true only in setLocationUpdateCallback and is never reset. When true, device-status
     * outcomes go to locationUpdateCallback and onBoardDevice is not reached from the status path.
     */
    private boolean isQuickAlignMode;
    /**
     * Null unless setLocationUpdateCallback was called. Several status branches test it for null
     * to decide between the quick-align report and the normal error path.
     */
    private LocationUpdateCallback locationUpdateCallback;
    /**
     * url is fixed in onCreate and reused by login(). claimedSMMacAddress is normalised to colon
     * form in onCreate and compared case-insensitively with server MACs.
     */
    private String username, password, url, claimedSMMacAddress;
    /**
     * Paging cursor for the onboarding-queue search. It is shared by every page request, because
     * each page re-enqueues the same callback object.
     */
    private int offset = 0;
    /**
     * Read from the arguments in onCreate and dereferenced there at once, so newInstance must be
     * given a non-null summary.
     */
    private InstallSummary summary;
    /**
     * Weak, so the retained fragment does not keep a destroyed activity alive. Every use checks
     * get() for null, and UI updates are dropped while detached.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);
    /**
     * String code: "1" pairs with the PRO_CLOUD preference and "syncTimestamp", and "2" with
     * PRO_ON_PREMISES and "SyncTimestampOP". fetchAPs rejects any other value.
     */
    private String serverType;

    /**
     * The host activity must implement this, or onCreate throws IllegalStateException.
     */
    public interface OnDeviceFetchedListener {

        void onDeviceFetched(Device device, boolean isOnboarded);
    }

    /**
     * Optional for the host. It receives true once a session is usable, and false on a 401, on a
     * login credential error or when the service cannot be created.
     */
    public interface UserSessionListener {

        void onUserSessionAlive(boolean isValid);
    }

    /**
     * Optional for the host. onActivityResult calls onDeferOnBoardClick when CloudLoginActivity
     * returns a skip or defer result.
     */
    public interface DeferOnBoardListener {

        void onDeferOnBoardClick();

        void onSkipOnBoardClick();
    }

    /**
     * Packs the MAC and summary into the arguments so they survive recreation. An empty MAC is
     * allowed, and onCreate then derives it from the summary.
     */
    public static CloudLoginFragment newInstance(String claimedSMMacAddress, InstallSummary summary) {
        Bundle arg = new Bundle();
        arg.putString("ClaimedSMMacAddress", claimedSMMacAddress);
        arg.putParcelable("InstallSummary", summary);

        CloudLoginFragment fragment = new CloudLoginFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wi-Fi binding is switched off with the auto-binding-off value before any server request
        // is set up in this fragment.
        NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_OFF);
        // Fails fast, because onBoardDevice later casts the activity to OnDeviceFetchedListener
        // without a check.
        if (!(getActivity() instanceof OnDeviceFetchedListener)) {
            throw new IllegalStateException("Calling activity must implement " + OnDeviceFetchedListener.class.getSimpleName());
        }
        // Retained across configuration changes, so in-flight Retrofit callbacks still see these
        // fields. onAttach refreshes mActivity for the new activity.
        setRetainInstance(true);
        claimedSMMacAddress = getArguments().getString("ClaimedSMMacAddress");
        summary = getArguments().getParcelable("InstallSummary");

        // Falls back to the summary MAC, turning dashes into colons: "00-04-56-AA-BB-CC" becomes
        // "00:04:56:AA:BB:CC".
        if (TextUtils.isEmpty(claimedSMMacAddress))
            claimedSMMacAddress = summary.getMac().replace("-", ":");

        // A value with no colon at all is passed to EPMPUtils.formatESN with ":" as the separator,
        // so the comparisons below see a colon-separated form.
        if (!claimedSMMacAddress.contains(":"))
            claimedSMMacAddress = EPMPUtils.formatESN(claimedSMMacAddress, ":");

        // Stays empty in quick-align mode, where no cambium ID is taken from anywhere.
        String cambiumId = "";
        // Deferred onboarding takes server, URL, user and cambium ID saved with the summary. Quick
        // align takes only server and URL from the summary, with an empty user. Otherwise all of
        // them come from the current settings.
        if (summary.hasDeferredOnBoarding()) {
            InstallerLog.d(TAG, "Deferred OnBoarding: serverType: " + summary.getServerTypeString());
            serverType = summary.getServerType();
            url = summary.getServerURL();
            username = summary.getUserID();
            cambiumId = summary.getCambiumID();

        } else if (isQuickAlignMode) {
            serverType = summary.getServerType();
            url = summary.getServerURL();
            username = "";

        } else {
            serverType = CNMaestroUtils.getServerType();
            url = CNMaestroUtils.getCnMaestroServerURL();
            username = CNMaestroUtils.getUsername();
            cambiumId = CNMaestroUtils.getCambiumId();
        }

        // A matching last login reuses the session and goes on to onLoggedIn at once. A different
        // one is cleared, and nothing further happens until login() is called. Retrofit is
        // configured for url in both branches before any service is created.
        if (!CNMaestroUtils.isLastLoginSame(serverType, username, cambiumId)) {
            CNMaestroUtils.clearLastLogin();
            CNMaestroUtils.getRetrofitConfig(url);
        } else {
            CNMaestroUtils.getRetrofitConfig(url);
            onLoggedIn();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must also be a CambiumBaseActivity; any other activity fails here with
        // ClassCastException.
        this.mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        // A new empty reference, so callbacks that arrive while detached skip all UI work.
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    /**
     * Progress text for the host. It is silently dropped when no activity is attached.
     */
    private void publishState(final String msg) {
        if (mActivity.get() != null) {
            mActivity.get().publishProgress(msg);

        }
    }

    /**
     * The error is always logged, but the UI stop and the defer-onboarding toggle happen only
     * while an activity is attached.
     */
    private void publishError(String msg) {
        InstallerLog.e(TAG, msg);
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(msg);
            toggleDeferOnBoarding(true, msg);
        }
    }

    /**
     * Despite the name, this starts the host's progress display with the given text. onBoardDevice
     * passes an empty string.
     */
    private void publishSuccess(String msg) {
        if (mActivity.get() != null) {
            mActivity.get().startProgress(msg);
        }
    }

    /**
     * Clears any stored login and points Retrofit at url before authenticating, so a new user
     * never reuses an old session. The final argument to LoginHelper.login is true only for server
     * type "2".
     */
    public void login(String loginId, String password) {
        CNMaestroUtils.clearLastLogin();
        CNMaestroUtils.getRetrofitConfig(url);

        publishState("Logging in...");

        LoginHelper.Result lhr = new LoginHelper.Result() {
            @Override
            public void success(User user) {
                // For deferred onboarding on server type "1", the organization's cambium ID must
                // equal the one stored with the summary. A mismatch publishes an error and never
                // reaches onLoggedIn.
                if (summary.hasDeferredOnBoarding() &&
                        serverType.equalsIgnoreCase("1") &&
                        !user.getActiveMemberships().getOrganization().getCambiumId()
                                .equals(summary.getCambiumID())) {

                    publishError("Your cambium ID does not match with the cambium ID written to the SM.\n" +
                            "Please make sure you are using the correct account and cambium id.");
                    return;
                }

                onLoggedIn();
            }

            @Override
            public void error(String errorMessage, int code, Object rawObject) {
                // Codes 200 and 401 are treated as credential problems: the session is reported
                // dead and login is requested again. Automated work orders reopen
                // CloudLoginActivity; others only show the message. Any other code is published as
                // an error.
                if (code == 200 || code == 401) {
                    if (mActivity.get() != null && mActivity.get() instanceof UserSessionListener) {
                        ((UserSessionListener) mActivity.get()).onUserSessionAlive(false);
                    }
                    openCloudLoginActivity(errorMessage);
                } else publishError(errorMessage);
            }

            @Override
            public void publishWarning(String warningMessage) {
                showSnackbar(warningMessage);
            }
        };

        // Uses the Retrofit configuration that was just set up for url.
        LoginHelper loginHelper = new LoginHelper(getActivity(), CNMaestroUtils.getRetrofitConfig());
        loginHelper.login(loginId, password, true, lhr,
                "2".equals(serverType));
    }


    /**
     * After login success this API will be invoked
     * for further operation
     */
    public void onLoggedIn() {

        // The session is reported alive before any request. If the service cannot be created
        // below, the same listener is told false.
        UserSessionListener sessionListener = null;
        if (mActivity.get() != null && mActivity.get() instanceof UserSessionListener) {
            sessionListener = (UserSessionListener) mActivity.get();
            sessionListener.onUserSessionAlive(true);
        }

        publishState("Fetching device details");
        OnboardServices serviceInterface;
        try {

            // Creating the service depends on a configured Retrofit instance. Any exception here
            // ends the flow with an error, and no status request is made.
            serviceInterface = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(OnboardServices.class);

        } catch (Exception e) {

            if (sessionListener != null) {
                sessionListener.onUserSessionAlive(false);
            }

            publishError("Unable to initialize OnBoardServices: " + e.getMessage());
            InstallerLog.e(TAG, e);
            return;
        }

        // Sync to get data from server
        boolean isCloudOrOnPremisePro = false;

        // Only server types "1" and "2" have a pro flag. Any other type leaves the flag false, so
        // no sync starts.
        if ("1".equals(serverType))
            isCloudOrOnPremisePro = getPrefManager().getBoolean("PRO_CLOUD");

        else if ("2".equals(serverType))
            isCloudOrOnPremisePro = getPrefManager().getBoolean("PRO_ON_PREMISES");

        // The local AP/tower/template cache is refreshed only for pro accounts, and, under
        // deferred onboarding, only if the summary's account matches the settings. Otherwise data
        // for one account could be stored while another is configured.
        if (isCloudOrOnPremisePro && isDeferedOnboardDetailsMatchWithSettings()) {

            // Must choose the same key as handleSyncSuccess, or the once-a-day check would read a
            // timestamp that is never written.
            String lastSyncKey = "2".equals(serverType) ?
                    "SyncTimestampOP" :
                    "syncTimestamp";

            long lastSyncTimestamp = getPrefManager().getLong(lastSyncKey);
            boolean fetch = false;
            // A stored value of 0 means never synced, so a fetch is forced. Otherwise the age
            // decides: 90,000,000 ms old triggers a fetch, while 3,600,000 ms old does not.
            if (lastSyncTimestamp > 0) {
                long now = System.currentTimeMillis();

                long diff = now - lastSyncTimestamp;
                InstallerLog.d(TAG, "Timestamp diff: " + diff);

                // refresh at most once a day
                if (diff >= 86400000L) {
                    fetch = true;
                }
            } else {
                fetch = true;
            }

            if (fetch) {
                // The sync runs in parallel with the status request below and has no callback. Its
                // failures appear only as toasts and logs, and they do not block onboarding.
                fetchAPs(serviceInterface, serverType, 0, null);
            }
        }

        // Status lookup by the normalised MAC. Its result decides between onboarding at once and
        // searching the onboarding queue.
        Call<DeviceStatusResponse> call = serviceInterface.deviceStatus(claimedSMMacAddress);

        // fetch status of the claimed SM
        call.enqueue(new Callback<DeviceStatusResponse>() {
            @Override
            public void onResponse(Call<DeviceStatusResponse> call, Response<DeviceStatusResponse> response) {
                // An expired session is reported, the error is shown, and automated work orders
                // reopen the login screen.
                if (response.code() == 401) {

                    if (mActivity.get() != null && mActivity.get() instanceof UserSessionListener) {
                        ((UserSessionListener) mActivity.get()).onUserSessionAlive(false);
                    }

                    String errorMessage = CommonUtility.getErrorMsg(response);
                    publishError(ERR + response.code() + ", " + errorMessage);

                    if (summary.isAutomated())
                        openCloudLoginActivity(null);

                } else if (response.body() != null) {
                    // Only the first device in the response is checked. It counts as a hit only if
                    // its MAC matches and it is managed; anything else falls through to the queue
                    // search.
                    DeviceStatusResponse deviceStatusRsp = response.body();
                    if (deviceStatusRsp.getData() != null) {
                        ArrayList<Device> devices = deviceStatusRsp.getData().getDevices();
                        if (devices != null && devices.size() > 0) {
                            Device device = devices.get(0);
                            if (device != null &&
                                    device.getMac().equalsIgnoreCase(claimedSMMacAddress) &&
                                    device.isIsMgd()) {    //it means device is Managed by cnMaestro

                                // The location is updated for every managed match. Quick align
                                // stops here, and the normal flow goes on to onboarding.
                                updateLocation();
                                if (isQuickAlignMode) return;
                                onBoardDevice(device);
                                return;

                            } else {
                                InstallerLog.d(TAG, "Device is not managed by cnMaestro. Fetching onBoarding Queue.");
                                if (isQuickAlignMode) {
                                    locationUpdateCallback.onLocationNotUpdated(getStringValue(R.string.device_not_managed_by_cnmaestro));
                                    return;
                                }
                            }
                        } else {
                            if (isQuickAlignMode) {
                                locationUpdateCallback.onLocationNotUpdated(getStringValue(R.string.device_not_managed_by_cnmaestro));
                                return;
                            }
                            InstallerLog.d(TAG, "Device List is empty in DeviceStatusResponse. Fetching onBoarding Queue.");
                        }
                    } else {
                        if (isQuickAlignMode) {
                            locationUpdateCallback.onLocationNotUpdated(getStringValue(R.string.device_not_managed_by_cnmaestro));
                            return;
                        }
                        InstallerLog.d(TAG, "DeviceStatusResponse or its data is absent. Fetching onBoarding Queue");
                    }
                    // Reached for an unmanaged or mismatched device, an empty list or missing
                    // data, outside quick align. The device is then searched for in the onboarding
                    // queue.
                    fetchOnBoardingQueue();
                    return;

                } else if (response.errorBody() != null) {
                    // Quick align reports a null message. Otherwise the JSON error body is parsed
                    // into a readable error.
                    if (locationUpdateCallback != null) {
                        locationUpdateCallback.onLocationNotUpdated(null);
                    } else {
                        showError(response);
                    }
                } else {
                    // Neither body nor error body: quick align gets a null report, and the normal
                    // flow shows the HTTP code and message.
                    if (locationUpdateCallback != null) {
                        locationUpdateCallback.onLocationNotUpdated(null);
                        return;
                    }
                    publishError(ERR + response.code() + ", " + response.message());
                }
            }

            @Override
            public void onFailure(Call<DeviceStatusResponse> call, Throwable t) {
                InstallerLog.e(TAG, "Device status Response Fail. ", t);
                // Quick align receives the raw failure message. Connection and timeout failures
                // get a friendlier network message.
                if (locationUpdateCallback != null) {
                    locationUpdateCallback.onLocationNotUpdated(t.getMessage());
                    return;

                } else if (t instanceof ConnectException || t instanceof SocketTimeoutException) {
                    publishError("Network Error. Please check your connection.");
                    return;
                }
                publishError(ERR + t.getMessage());
            }
        });
    }

    /**
     * Pages through the onboarding queue looking for claimedSMMacAddress. A match is handed to
     * onBoardDevice; if the last page passes without a match, "not found" is published.
     */
    private void fetchOnBoardingQueue() {

        // calls onboardings queue get data service and passes current offset and limit in query parameters
        Retrofit serviceRetrofit = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit();
        // Guards against a Retrofit config with no service instance, for example when this is
        // reached before any login configured it.
        if (serviceRetrofit == null) {
            InstallerLog.e(TAG, "serviceRetrofit is null at fetchOnBoardingQueue");
            publishError("Some unexpected error occurred " +
                    "while fetching onboarding queue." +
                    "Please try again");
            return;
        }

        OnboardServices service = serviceRetrofit.create(OnboardServices.class);

        // The queue is read 50 devices per page, starting from the offset field. That field is
        // reset to 0 for each new search here and advanced per page.
        offset = 0;
        service.getData(offset, CloudLoginActivity.LIMIT).enqueue(new Callback<ClaimResult>() {
            @Override
            public void onResponse(Call<ClaimResult> call, Response<ClaimResult> response) {
                // No body: a parsable error body is shown in detail, otherwise the status code and
                // message.
                if (response.body() == null) {
                    if (response.errorBody() != null) {
                        showError(response);
                    } else
                        publishError(ERR + response.code() + " " + response.message());

                    return;
                }

                ClaimResult claimResult = response.body();
                if (claimResult.getData() == null){
                    publishError(ERR + response.code() + " " + response.message());
                    return;
                }

                // The first device on this page whose MAC matches, ignoring case, is onboarded,
                // and paging stops there.
                final List<Device> devices = claimResult.getData().getDevices();
                for (Device device : devices) {
                    if (device.getMac().equalsIgnoreCase(claimedSMMacAddress)) {
                        onBoardDevice(device);
                        return;
                    }
                }

                // Without metadata the page size is used as the total, so paging ends after this
                // page whenever it held no more than LIMIT devices.
                int totalCount;
                try {
                    totalCount = claimResult.getData().get_metadata().getTotalCount();
                } catch (NullPointerException e) {
                    InstallerLog.e(TAG, e);
                    totalCount = devices.size();
                }

                // advance to the next page
                offset = offset + CloudLoginActivity.LIMIT;

                // With a limit of 50 and a total of 120, pages start at 0, 50 and 100. After the
                // third page the offset is 150, which is not below 120, so "not found" is
                // published.
                if (totalCount > offset) {
                    // Re-enqueues this same callback, so each page updates the shared offset
                    // field.
                    service.getData(offset, CloudLoginActivity.LIMIT).enqueue(this);
                } else {
                    publishError("Device MAC address not found on server");
                }
            }

            @Override
            public void onFailure(Call<ClaimResult> call, Throwable t) {
                InstallerLog.e(TAG, "Claim Result Fail. ", t);
                if (t instanceof ConnectException || t instanceof SocketTimeoutException) {
                    publishError("Network Error.Please check your connection");
                    return;
                }
                publishError(ERR + t.getMessage());
            }
        });
    }

    /**
     * Hands the fetched device to the activity, telling whether
     * it is already onboarded
     */
    public void onBoardDevice(Device device) {
        // Starts the host progress with an empty message before the result is handed over.
        publishSuccess("");
        // Stays false unless the device is managed and its onboarding state is 5. Any exception
        // while reading the nested info, such as a missing info object, also leaves it false.
        boolean isDeviceOnBoarded = false;

        // onboarding state 5 of a managed device counts as onboarded
        try {
            if (device.isIsMgd() && device.getInfo().getOnboarding().getState() == 5) {
                isDeviceOnBoarded = true;
            }
        } catch (Exception e) {

        }

        // Posted to the UI thread, because this is called from Retrofit callbacks. The host is
        // assumed to implement OnDeviceFetchedListener, which onCreate checked.
        if (mActivity.get() != null) {
            final boolean onboarded = isDeviceOnBoarded;
            mActivity.get().runOnUiThread(() -> ((OnDeviceFetchedListener) mActivity.get()).onDeviceFetched(device, onboarded));
        }
    }

    /**
     * Switches the fragment to quick-align mode for good. This must happen before onCreate runs
     * for the summary's server settings to be chosen there.
     */
    public void setLocationUpdateCallback(LocationUpdateCallback callback) {
        this.locationUpdateCallback = callback;
        this.isQuickAlignMode = true;
    }

    public void updateLocation() {
        // Sends the summary's location update, with the result reported to locationUpdateCallback.
        new OnboardHelper().updateLocation(summary, locationUpdateCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                // these result codes defer the onboarding
                if (resultCode == CloudLoginActivity.RESULT_ONBOARDING_SKIPPED || resultCode == CloudLoginActivity.RESULT_DEFERED_ONBOARD) {
                    if (mActivity.get() != null && mActivity.get() instanceof DeferOnBoardListener) {
                        DeferOnBoardListener deferOnBoardListener = (DeferOnBoardListener) mActivity.get();
                        deferOnBoardListener.onDeferOnBoardClick();
                    }

                } else if (resultCode == Activity.RESULT_OK) {
                    // The credentials returned by CloudLoginActivity are kept in the fields and
                    // used straight away for a new login.
                    username = data.getStringExtra("userId");
                    password = data.getStringExtra("password");
                    login(username, password);

                } else {
                    // Any other result, such as a cancelled login screen, asks whether to retry.
                    // YES reopens login only for automated work orders; NO publishes a
                    // cancellation error.
                    DialogInterface.OnClickListener retry = (dialog, which) -> {
                        if (summary.isAutomated()) {
                            openCloudLoginActivity(null);
                        }
                    };
                    DialogInterface.OnClickListener cancel = (dialog, which) -> publishError("Cloud login cancelled by user.");

                    DialogUtil.alert(getActivity(),
                            "Alert",
                            "Credentials are not received for login. Do you wish to try again?",
                            "YES", "NO", retry, cancel);
                }
                break;
        }
    }

    /**
     * Automated work orders relaunch CloudLoginActivity with the summary, MAC and error text, and
     * the result comes back through onActivityResult with REQUEST_CODE_LOGIN. Other orders only
     * get the error published.
     */
    private void openCloudLoginActivity(String errorMessage) {
        if (summary.isAutomated()) {
            Intent toCloudLogin = new Intent(getActivity(), CloudLoginActivity.class);
            toCloudLogin.putExtra("WorkOrderID", summary.getWorkOrderID());
            toCloudLogin.putExtra("InstallSummary", summary);
            toCloudLogin.putExtra("ClaimedSMMacAddress", claimedSMMacAddress);
            toCloudLogin.putExtra("isWorkOrderAutomated", summary.isAutomated());
            toCloudLogin.putExtra("SM_TYPE", summary.getSmType());
            toCloudLogin.putExtra("errorMessage", errorMessage);
            startActivityForResult(toCloudLogin, REQUEST_CODE_LOGIN);

        } else {
            publishError(errorMessage);
        }
    }

    /**
     * Turns a JSON error body into "Error <code>,<text>". The nested cause's cause wins over the
     * message, so code "404" with message "Not found" and no cause gives "Error 404,Not found".
     */
    private void showError(Response response) {

        GenericErrorResponse error;
        try {
            // An OkHttp body can be read only once, so the JSON is read a single time here. An
            // unreadable or unparsable body publishes a generic parse error.
            String errorJson = response.errorBody().string();
            error = new Gson().fromJson(errorJson, GenericErrorResponse.class);

        } catch (Exception e) {
            publishError("Error while parsing device status response errorbody");
            return;
        }

        if (error == null || error.getError() == null) {
            publishError("Error while parsing device status response errorbody");
            return;
        }

        StringBuilder stringBuilder = new StringBuilder().append(ERR);
        GenericErrorResponse.Error errorObj = error.getError();

        if (errorObj.getCode() != null)
            stringBuilder.append(errorObj.getCode() + ",");

        if (errorObj.getCause() != null) {
            stringBuilder.append(errorObj.getCause().getCause());
        } else {
            stringBuilder.append(errorObj.getMessage());
        }

        publishError(stringBuilder.toString());
    }

    public void toggleDeferOnBoarding(boolean isDeferOnBoarding, String errorMessage) {
        // Applies only when the host is an AutoInstallActivity. A detached fragment has a null
        // reference, which fails the instanceof test, so nothing happens.
        if (mActivity.get() instanceof AutoInstallActivity) {
            mActivity.get().toggleDeferOnBoarding(isDeferOnBoarding, errorMessage);
        }
    }

    /**
     * First step of the sync chain, which is public and static so it can run without a fragment.
     * The offset argument is used only for the first request; later pages use the offset reported
     * in the response metadata. An unknown server type throws synchronously, before any request or
     * callback.
     */
    public static void fetchAPs(OnboardServices service, String serverType, final int offset, SyncCallback callback) {
        Call<ResponseBody> callAPs;
        switch (serverType) {
            case "1":
                callAPs = service.fetchNearbyAPs(offset);
                break;

            case "2":
                callAPs = service.fetchNearbyAPs(offset);
                break;

            default:
                throw new IllegalArgumentException("Unexpected Server Type: " + serverType);
        }

        InstallerLog.i(TAG, "Fetching Nearby APs list.");
        callAPs.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only an HTTP 200 with a body is parsed. Anything else ends the chain with an
                // error.
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        final String respStr = response.body().string();
                        final JSONObject respJSON = new JSONObject(respStr);
                        final JSONArray aps = respJSON.getJSONObject("data").getJSONArray("devices");

                        int totalCount;

                        // data._metadata must exist; if it is missing, getJSONObject throws a
                        // JSONException, which is reported as a parse error.
                        final JSONObject _metadata = respJSON.getJSONObject("data").getJSONObject("_metadata");
                        final boolean hasTotalCount = _metadata.has("totalCount");

                        if (hasTotalCount) {
                            totalCount = _metadata.getInt(TOTAL_COUNT);
                        } else {
                            totalCount = aps.length();
                        }

                        final int limit = _metadata.getInt("limit");
                        final int offset = _metadata.getInt("offset");

                        // The first page clears the ePMP scan-result table and the AP table, so a
                        // full sync replaces old rows while later pages only append.
                        if (offset == 0) {
                            APePMPScanResultTable apTable = new APePMPScanResultTable();
                            int count = apTable.deleteAll();
                            InstallerLog.i(TAG, "Old ePMP APs deleted: " + count);
                        }

                        final List<APModel> nearbyList = APModel.createFromJSON(respStr);

                        // Number of APs seen so far, counting this page.
                        int count = offset + nearbyList.size();
                        InstallerLog.d(TAG, "count: " + count + " offset: " + offset + " limit: " + limit + " total: " + totalCount);

                        APTable aPTable = new APTable();
                        if (offset == 0) {
                            int deletedAPs = aPTable.deleteAll();
                            InstallerLog.i(TAG, "Old APs deleted: " + deletedAPs);
                        }

                        InstallerLog.i(TAG, "New Nearby APs: " + nearbyList.size());
                        if (nearbyList.size() > 0) {
                            aPTable.bulkInsert(nearbyList);
                        }

                        // With a total, paging goes on while fewer have been seen: a total of 120
                        // with limit 50 at offset 100 and 20 items gives a count of 120, so paging
                        // stops. Without a total, only a full page (page size equal to limit) asks
                        // for another.
                        boolean reFetch = hasTotalCount ? totalCount > count : totalCount == limit;
                        if (reFetch) {
                            InstallerLog.i(TAG, "AP Fetching NEXT --> OFFSET: " + (offset + limit));
                            // The next page starts at the server offset plus limit and reuses this
                            // callback.
                            service.fetchNearbyAPs(offset + limit).enqueue(this);

                        } else {
                            InstallerLog.d(TAG, "All Nearby APs fetched");

                            // getTowers only enqueues its request, so the scan-list update below
                            // runs from the stored APs before any tower data arrives.
                            getTowers(service, serverType, callback);
                            Utility.updateScanListFromAPList(aPTable.getAll());
                        }

                    } catch (JSONException e) {
                        // Parse and other errors are shown as toasts, logged and reported to the
                        // callback, and the chain stops without updating the sync timestamp.
                        final String msg = "Nearby APs Parse Error: " + e.getMessage();
                        Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        InstallerLog.e(TAG, msg);
                        InstallerLog.e(TAG, e);

                        handleSyncError(callback, msg);

                    } catch (Exception e) {
                        final String msg = "Nearby APs fetch error: " + e.getMessage();
                        Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        InstallerLog.e(TAG, msg);
                        InstallerLog.e(TAG, e);

                        handleSyncError(callback, msg);
                    }

                } else {
                    InstallerLog.e(TAG, "Nearby AP response error!");
                    handleSyncError(callback, "Nearby AP response error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                final String msg = "Nearby AP fetch failed: " + t.getMessage();
                Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                InstallerLog.e(TAG, msg);

                handleSyncError(callback, msg);
            }
        });
    }

    private static void getTowers(OnboardServices service, String serverType, SyncCallback callback) {
        // Towers are always fetched from offset 0. Later pages follow the metadata.
        service.getTowers(0).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        final String respStr = response.body().string();
                        final JSONObject respJSON = new JSONObject(respStr);
                        Log.v(TAG, respJSON.toString());

                        final JSONObject _data = respJSON.getJSONObject("data");
                        JSONObject _metadata = _data.optJSONObject("_metadata");

                        // Without metadata, an explicitly empty towers array clears the tower
                        // table and moves on to templates. A missing array is treated as a parse
                        // error.
                        if (_metadata == null) {
                            JSONArray towers = _data.optJSONArray("towers");
                            if (towers != null && towers.length() == 0) {
                                // Handle no towers case
                                InstallerLog.i(TAG, "No towers found!");

                                TowerTable towerTable = new TowerTable();
                                towerTable.deleteAll();

                                fetchConfigTemplates(service, serverType, callback);
                                return;
                            } else {
                                throw new JSONException("No metadata");
                            }
                        }

                        // Once metadata is present, totalCount, limit and offset are all required;
                        // a missing key raises a JSONException.
                        final int totalCount = _metadata.getInt("totalCount");
                        final int limit = _metadata.getInt("limit");
                        final int offset = _metadata.getInt("offset");

                        List<Tower> towersList = Tower.createFromJSON(respStr);

                        int count = offset + towersList.size();
                        InstallerLog.d(TAG, "count: " + count + " offset: " + offset + " limit: " + limit + " total: " + totalCount);

                        TowerTable towerTable = new TowerTable();
                        // The first page replaces all stored towers, and later pages append.
                        if (offset == 0) {
                            int deletedTowers = towerTable.deleteAll();
                            InstallerLog.i(TAG, "Old Towers deleted: " + deletedTowers);
                        }

                        InstallerLog.i(TAG, "New Towers: " + towersList.size());

                        if (towersList.size() > 0)
                            towerTable.bulkInsert(towersList);

                        // Handle Pagination
                        if (totalCount > count) {
                            InstallerLog.i(TAG, "Tower Fetching NEXT --> OFFSET: " + (offset + limit));
                            service.getTowers(offset + limit).enqueue(this);

                        } else {
                            InstallerLog.d(TAG, "All Towers fetched");
                            // After the last page, AP locations are updated from the stored
                            // towers, and then the templates are fetched.
                            Utility.updateAPLocationFromTowers();

                            fetchConfigTemplates(service, serverType, callback);
                        }

                    } catch (JSONException e) {
                        // Every failure here reports to the callback and ends the chain, leaving
                        // the previous sync timestamp unchanged.
                        final String msg = "TOWER fetch parse error: " + e.getMessage();
                        Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        InstallerLog.e(TAG, msg);
                        InstallerLog.e(TAG, e);

                        handleSyncError(callback, msg);

                    } catch (Exception e) {
                        final String msg = "TOWER fetch error: " + e.getMessage();
                        Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        InstallerLog.e(TAG, msg);
                        InstallerLog.e(TAG, e);

                        handleSyncError(callback, msg);
                    }

                } else {
                    InstallerLog.e(TAG, "Nearby AP response error!");
                    handleSyncError(callback, "TOWER response error!");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                final String msg = "TOWER list fetch failure: " + t.getMessage();
                Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                InstallerLog.e(TAG, msg);

                handleSyncError(callback, msg);
            }
        });
    }

    /**
     * Fetch Initial Device Configs
     */
    private static void fetchConfigTemplates(OnboardServices serviceInterface, String serverType, SyncCallback callback) {

        // Utility.deleteConfigFiles is called before the template request, whatever its outcome.
        Utility.deleteConfigFiles();
        InstallerLog.i(TAG, "Fetching initial config templates.");
        Call<TemplateData> callTemplates = serviceInterface.getInitialConfigTemplates();
        callTemplates.enqueue(new Callback<TemplateData>() {
            @Override
            public void onResponse(Call<TemplateData> call, Response<TemplateData> response) {
                if (response != null && response.code() == 200 && response.body() != null) {
                    try {
                        TemplateData respData = response.body();
                        TemplateData.DataBean.TemplatesBean pmpTemplate = null;
                        TemplateData.DataBean.TemplatesBean epmpTemplate = null;
                        // Keeps the latest template of each type seen before both types have
                        // appeared. For PMP1, PMP2, ePMP1, the result is PMP2 and ePMP1.
                        List<TemplateData.DataBean.TemplatesBean> templates = respData.getData().getTemplates();
                        for (TemplateData.DataBean.TemplatesBean template : templates) {
                            if (SMType.PMP.toString().equals(template.getType()))
                                pmpTemplate = template;
                            else if (SMType.ePMP.toString().equals(template.getType()))
                                epmpTemplate = template;

                            if (pmpTemplate != null && epmpTemplate != null)
                                break;
                        }

                        // A found template is written to its config file and its name saved in
                        // preferences. A type with no template has its config files deleted
                        // instead.
                        if (pmpTemplate != null) {
                            try {
                                Utility.writeConfigToFile(pmpTemplate.getText(), SMType.PMP);
                                InstallerLog.i(TAG, "PMP Initial Config Saved");
                                PrefManager.getInstance().putString("pmp_config_file_name", pmpTemplate.getName());

                            } catch (IOException e) {
                                final String msg = "PMP config storage failed: " + e.getMessage();
                                Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                                InstallerLog.e(TAG, msg);
                                InstallerLog.e(TAG, e);
                            }
                        } else {
                            Utility.deleteConfigFiles(SMType.PMP);
                        }

                        if (epmpTemplate != null) {
                            try {
                                Utility.writeConfigToFile(epmpTemplate.getText(), SMType.ePMP);
                                InstallerLog.i(TAG, "ePMP Initial Config Saved");
                                PrefManager.getInstance().putString("epmp_config_file_name", epmpTemplate.getName());

                            } catch (IOException e) {
                                final String msg = "ePMP config storage failed: " + e.getMessage();
                                Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                                InstallerLog.e(TAG, msg);
                                InstallerLog.e(TAG, e);
                            }
                        } else {
                            Utility.deleteConfigFiles(SMType.ePMP);
                        }

                        // Reached even if a config write failed. Only the exceptions caught below,
                        // such as missing data, stop the success path.
                        handleSyncSuccess(serverType, callback);
                    } catch (Exception e) {
                        final String msg = "Initial Config Template Fetch Error: " + e.getMessage();
                        Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                        InstallerLog.e(TAG, msg);
                        InstallerLog.e(TAG, e);

                        handleSyncError(callback, msg);
                    }


                } else {
                    InstallerLog.e(TAG, "Config Template Fetch Error!");
                    handleSyncError(callback, "Config Template Fetch Error!");
                }
            }

            @Override
            public void onFailure(Call<TemplateData> call, Throwable t) {
                final String msg = "Initial Config Template Fetch Failed: " + t.getMessage();
                Toast.makeText(CambiumApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
                InstallerLog.e(TAG, msg);

                handleSyncError(callback, msg);
            }
        });
    }

    /**
     * The sync timestamp is written only here, so a failure at any step leaves the old timestamp
     * and onLoggedIn tries again on the next login.
     */
    private static void handleSyncSuccess(String serverType, SyncCallback callback) {
        InstallerLog.i(TAG, "Updating Last SYNC");

        // Must pick the same key as onLoggedIn's daily check.
        String lastSyncKey = "2".equals(serverType) ?
                "SyncTimestampOP" :
                "syncTimestamp";

        PrefManager.getInstance().putLong(lastSyncKey, System.currentTimeMillis());

        if (callback != null) {
            callback.onSyncComplete();
        }
    }

    /**
     * Errors reach only a supplied callback. With the null callback used by onLoggedIn, they
     * surface only as toasts and logs.
     */
    private static void handleSyncError(SyncCallback callback, String msg) {
        if (callback != null) {
            callback.onSyncError(msg);
        }
    }

    /**
     * Checks whether the deferred onboarding details of the summary
     * match the server type, user ID and cambium ID in the settings
     */
    private boolean isDeferedOnboardDetailsMatchWithSettings() {

        // With no deferred onboarding, there is nothing to compare, so the sync is allowed.
        if (!summary.hasDeferredOnBoarding()) {
            InstallerLog.i(TAG, "No Deferred OnBoarding...");
            return true;

        } else {
            InstallerLog.i(TAG, "Deferred OnBoarding flow");

            PrefManager pref = PrefManager.getInstance();

            // The server type in the settings must equal the summary's, compared as strings with
            // null-safe equality.
            if (!TextUtils.equals(CNMaestroUtils.getServerType(), summary.getServerType())) {
                InstallerLog.i(TAG, "Summary & Setting Server Type different");
                return false;
            }

            // User ID and cambium ID from the preferences must both match the summary.
            // TextUtils.equals treats two nulls as equal.
            String settingsUserId = pref.getString("UserID");
            final String summaryUserId = summary.getUserID();

            String cnMaestroId = pref.getString("cambiumID");
            final String summaryCambiumId = summary.getCambiumID();

            if (!TextUtils.equals(summaryUserId, settingsUserId) ||
                    !TextUtils.equals(summaryCambiumId, cnMaestroId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Callback for fetchAPs' sync chain. onSyncComplete follows the template step and timestamp
     * update; onSyncError carries the message from whichever step failed.
     */
    public interface SyncCallback {

        void onSyncComplete();

        void onSyncError(String errorMessage);
    }
}
