/*
 * Gets the software image in bsi onto the phone, then checks that the device is reachable over
 * Wi-Fi and sends an SNMP get for the OID a subclass supplies, with the fragment itself as the
 * listener. begin() picks the path from the image's download status on a ScheduledExecutor thread.
 * A missing image goes through downloadFile's internet test, which falls back once to
 * mobile-network binding, then starts or binds DownloadService and listens for its local
 * broadcasts. handleProgress feeds those broadcasts forward until 100 percent, which unregisters
 * the receiver and leads into checkSMConnection. Progress and errors reach the hosting
 * UpgradeActivity through a weak reference that holds the activity only between onAttach and
 * onDetach.
 */
package com.dallator.cnArcher.features.upgrade;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.snmp.SNMPResponseListener;
import com.dallator.cnArcher.base.snmp.SnmpManager;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.features.download.BaseSoftwareImage;
import com.dallator.cnArcher.features.download.DownloadService;
import com.dallator.cnArcher.features.download.DownloadStatus;
import com.dallator.cnArcher.features.download.Img;
import com.dallator.cnArcher.features.download.MultiSoftImage;
import com.dallator.cnArcher.features.download.SingleSoftwareImage;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import org.snmp4j.smi.OID;

public abstract class BaseUpgradeFragment extends CambiumBaseFragment implements SNMPResponseListener {

    public static final String TAG = BaseUpgradeFragment.class.getSimpleName();
    /**
     * Holds the activity only between onAttach and onDetach, and is cleared in onDetach; each
     * publish method checks for null, so messages sent while detached are dropped.
     */
    protected WeakReference<UpgradeActivity> activity = new WeakReference<UpgradeActivity>(null);
    /**
     * Read from the "SM_CODE" argument and used by begin() to choose the device variant inside a
     * MultiSoftImage.
     */
    protected String imgCode;
    protected BaseSoftwareImage bsi;
    private BroadcastReceiver receiver;
    /**
     * Becomes true when checkSMConnection starts and false again in publishError or
     * publishSuccess; inProgress() reports it.
     */
    private AtomicBoolean inProgress = new AtomicBoolean(false);
    /**
     * Set by the internet test callback; while true, downloadFile leaves an existing Wi-Fi binding
     * in place.
     */
    private boolean isInternetTestAlreadyPassed;
    /**
     * Marks that mobile binding is active or has been tried, so a second failed internet test
     * reports an error instead of binding again; it is reset once that error is published.
     */
    private boolean isMobileNetworkBounded;
    /**
     * Shared by downloadFile and doMobileNetworkBinding. The first failure tries mobile binding, a
     * failure after that drops all binding and reports an error, and a success starts the
     * download.
     */
    NetworkUtil.InternetTestCallback fileDownloadInternetTestCallback =  new NetworkUtil.InternetTestCallback() {
        @Override
        public void onInternetTestDone(boolean isSuccessful) {
            if (getActivity() == null) {
                return;
            }
            // Moves onto the UI thread before changing fields, the receiver or the service state.
            getActivity().runOnUiThread(() -> {
                if (!isSuccessful) {
                    InstallerLog.e(TAG, "Internet check failed!. Prompting user…");
                    isInternetTestAlreadyPassed = false;
                    if(!isMobileNetworkBounded) {
                        doMobileNetworkBinding();
                    } else {
                        //mobile binding was already attempted, so report the error
                        NetworkBinding.disableNetworkBinding();
                        isMobileNetworkBounded = false;
                        publishError("Problem downloading software image.\nPlease modify android settings " +
                                "to connect to a WIFI SSID with internet connectivity or " +
                                "ensure mobile data is available");
                    }
                } else {
                    InstallerLog.d(TAG, "Internet available. Downloading…");
                    isInternetTestAlreadyPassed = true;
                    publishProgress("Downloading software image…");
                    // The receiver is registered before the service is started or bound, so the
                    // service's broadcasts already have a listener.
                    registerReceiver();
                    startOrBindService();
                    // Marking the image DOWNLOADING sends a later begin() into its DOWNLOADING
                    // branch, which only re-registers the receiver and shows progress.
                    bsi.setDownloadStatus(DownloadStatus.DOWNLOADING);
                    publishProgress(bsi.getDownloadProgress());
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments must be present; getArguments() is dereferenced directly, and a missing
        // "EXTRA_IMG" throws IllegalArgumentException.
        imgCode = getArguments().getString("SM_CODE");
        bsi = getArguments().getParcelable("EXTRA_IMG");
        if (bsi == null) {
            throw new IllegalArgumentException("Activity must pass " + "EXTRA_IMG"
                    + " extends: " + BaseSoftwareImage.class.getName());
        }
        // Handles the three download actions; the "ImageURI" extra identifies which image URL the
        // event belongs to.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String imageURI = intent.getStringExtra("ImageURI");
                InstallerLog.i(TAG, "Broadcast Received: " + action);
                if (TextUtils.isEmpty(action))
                    return;
                switch (action) {
                    case "DOWNLOAD_PROGRESS":
                        int progress = intent.getIntExtra("Progress", 0);
                        handleProgress(imageURI, progress);
                        break;
                    case "DOWNLOAD_COMPLETE":
                        // Completion goes through handleProgress as 100 percent, so the
                        // single-image and multi-image completion logic runs in one place.
                        handleProgress(imageURI, 100);
                        break;
                    case "DOWNLOAD_ERROR":
                        // Resetting to NOT_DOWNLOADED makes the next begin() try the download
                        // again instead of waiting on a dead download.
                        bsi.setDownloadProgress(0);
                        bsi.setDownloadStatus(DownloadStatus.NOT_DOWNLOADED);
                        String error = intent.getStringExtra("errorMessage");
                        showError(error);
                        unregisterReceiver();
                        break;
                }
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be an UpgradeActivity; any other host fails here
        // with ClassCastException.
        activity = new WeakReference<>((UpgradeActivity) getActivity());
    }

    @Override
    public void onDetach() {
        activity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    protected void downloadFile() {
        NetworkInfo curNetwork = NetworkUtil.getBoundNetworkInfo();
        // When the current binding is Wi-Fi and no internet test has passed yet, the Wi-Fi binding
        // is dropped before the test runs.
        if (!isInternetTestAlreadyPassed && (curNetwork != null) && (curNetwork.getType() == ConnectivityManager.TYPE_WIFI)) {
            NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME);
        }

        // If the process is already bound to mobile data, a failed test goes straight to the error
        // branch and does not try to bind to mobile again.
        if((curNetwork != null) && (curNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
           isMobileNetworkBounded = true;
        }
        publishProgress("Checking internet connection…");
        NetworkUtil.isInternetAvailableAsync(fileDownloadInternetTestCallback);
    }

    private void doMobileNetworkBinding() {
        // The flag is set before binding starts, so a binding failure reported as a failed test
        // through the callback ends in an error rather than a loop.
        isMobileNetworkBounded = true;
        NetworkBinding networkBinding = new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
            @Override
            public void onBindingSuccessful() {
                InstallerLog.d(TAG, "on Mobile data BindingSuccessful");
                publishProgress(getStringValue(R.string.checking_internet));
                // Repeats the internet test over the newly bound mobile network, feeding the same
                // callback.
                NetworkUtil.isInternetAvailableAsync(fileDownloadInternetTestCallback);
            }
            @Override
            public void onBindingNotSuccessful(int bindingFailureCode, String message) {
                InstallerLog.d(TAG, "on Mobile data onBindingNotSuccessful " + message);
                // A binding failure is handled as a failed test; because the flag is already set,
                // this reaches the error branch.
                fileDownloadInternetTestCallback.onInternetTestDone(false);
            }
            @Override
            public void onBindingStarted() {
                InstallerLog.d(TAG, "Mobile data onBindingStarted invoked");
                publishProgress(getStringValue(R.string.enabling_mobile_data_binding));
            }
        });
        //Attempt binding
        networkBinding.bindToMobileNetworkAsync();
    }

    private void registerReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((receiver),
                Utility.getDownloadBroadcastFilter()
        );
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * A running service is bound and given the image through startDownload; otherwise the service
     * is started with the "START_DOWNLOAD" action and the image as "EXTRA_IMG".
     */
    private void startOrBindService() {
        if (DownloadService.isServiceRunning()) {
            //Bind To the Service
            Intent serviceIntent = new Intent(getActivity(), DownloadService.class);
            // Binds through the application context and unbinds itself as soon as the download has
            // been handed over, so the binding lasts only for that one call.
            final Context appContext = getActivity().getApplicationContext();
            appContext.bindService(serviceIntent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    DownloadService.SvcBinder binder = (DownloadService.SvcBinder) service;
                    binder.getService().startDownload(bsi);
                    appContext.unbindService(this);

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);

        } else {
            //Start The Service
            Intent serviceIntent = new Intent(getActivity(), DownloadService.class);
            serviceIntent.setAction("START_DOWNLOAD");
            serviceIntent.putExtra("EXTRA_IMG", bsi);
            getActivity().startService(serviceIntent);
        }
    }

    @Override
    public boolean inProgress() {
        return inProgress.get();
    }

    /**
     * Always logs the message, but forwards it to the activity only while one is attached.
     */
    protected void publishProgress(String msg) {
        InstallerLog.d(getClass().getSimpleName(), msg);
        if (activity.get() != null)
            activity.get().publishProgress(msg);
    }

    protected void publishProgress(int pct) {
        if (activity.get() != null)
            activity.get().publishProgress(pct);
    }

    /**
     * Clears inProgress before reporting, so the flag is false even when no activity is attached
     * to show the error.
     */
    protected void publishError(String msg) {
        inProgress.set(false);
        InstallerLog.e(getClass().getSimpleName(), msg);
        if (activity.get() != null)
            activity.get().stopProgressWithError(msg);
    }

    protected void publishSuccess() {
        inProgress.set(false);
        if (activity.get() != null)
            activity.get().stopProgress(true);
    }

    /**
     * Generically updates the correct Software Image with the pertinent progress
     *
     * @param url      The URL associated with the update (unique per Software Image)
     * @param progress The Progress associated with update (0-100)
     */
    private void handleProgress(String url, int progress) {

        // For a multi-image, the progress is stored on the Img whose url matches, and
        // getDownloadProgress() gives the combined figure; only a combined 100 finishes the
        // download. A URL that matches no image changes nothing.
        if (!(bsi instanceof SingleSoftwareImage)) {
            MultiSoftImage multiSoftImage = (MultiSoftImage) bsi;
            for (Img img : multiSoftImage.getDataSet()) {
                if (img.url.equals(url)) {
                    img.progress = progress;
                    int pct = multiSoftImage.getDownloadProgress();
                    if (pct == 100) {
                        unregisterReceiver();
                        multiSoftImage.setDownloadStatus(DownloadStatus.DOWNLOADED);
                        checkSMConnection();
                    } else {
                        publishProgress(pct);
                    }
                    break;
                }
            }
        } else {
            // For a single image, a broadcast of 40 publishes 40. A broadcast of 100 unregisters
            // the receiver, marks the image DOWNLOADED and moves on to checkSMConnection.
            // Broadcasts for other URLs are ignored.
            SingleSoftwareImage singleSoftImage = (SingleSoftwareImage) bsi;
            if (url.equals(singleSoftImage.getUrl())) {
                singleSoftImage.setDownloadProgress(progress);
                if (progress == 100) {
                    unregisterReceiver();
                    singleSoftImage.setDownloadStatus(DownloadStatus.DOWNLOADED);
                    checkSMConnection();
                } else {
                    publishProgress(progress);
                }
            }
        }
    }

    private void checkSMConnection() {
        inProgress.set(true);
        InstallerLog.d(TAG, "checkSMConnection to wifi");
        publishProgress("Checking SM connection…");
        // check via binding
        NetworkInfo cur = NetworkUtil.getBoundNetworkInfo();
        NetworkInfo connectedNwk = NetworkUtil.getInfo();
        // Goes straight to the SNMP read when the bound network is Wi-Fi, or when nothing is bound
        // and the default network is Wi-Fi.
        if ((cur != null && cur.getType() == ConnectivityManager.TYPE_WIFI) ||
                (cur == null  && connectedNwk != null && connectedNwk.getType() == ConnectivityManager.TYPE_WIFI)) {
            readSmIP();
        }  else {
            // Drops a mobile binding, which may remain from the download, before trying Wi-Fi.
            if (cur != null && cur.getType() == ConnectivityManager.TYPE_MOBILE) {
                NetworkBinding.disableNetworkBinding(); //unbind the mobile network
            }
            String curAppliedWifiIpAddress = CommonUtility.wifiIpAddress(getActivity());
            InstallerLog.d(TAG, "Currently connected wifi ip address" + curAppliedWifiIpAddress);
            if (!NetworkUtil.isWifiEnabled() || TextUtils.isEmpty(curAppliedWifiIpAddress) ||
                    (curAppliedWifiIpAddress.equals("0.0.0.0"))) { // wifi is disabled or not connected
                if (!NetworkUtil.isWifiEnabled()) {
                    publishError("Please enable wifi settings and try again");
                } else {
                    publishError("Please connect wifi with cnArcher dongle");
                }
            } else {
                //attempt to do binding again with latest wifi
                NetworkBinding wifiBindingObj = new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
                    @Override
                    public void onBindingSuccessful() {
                        // update progress text
                        publishProgress("Checking SM connection…");
                        readSmIP();
                    }

                    @Override
                    public void onBindingNotSuccessful(int bindingFailureCode, String error) {
                        publishProgress("Checking SM connection…");
                        readSmIP();
                    }
                    @Override
                    public void onBindingStarted() {
                        InstallerLog.d(TAG, "Mobile data onBindingStarted invoked");
                        publishProgress(getStringValue(R.string.enabling_wifi_binding));
                    }
                });
                wifiBindingObj.bindToWifi();
            }
        }
    }

    /**
     * Uses the bound network, or the default network when nothing is bound. It needs a connected
     * Wi-Fi network, then sends an SNMP get for getConnectionOID() to the address from
     * Utility.readSMIP(), and the reply comes back through this fragment as SNMPResponseListener.
     */
    private void readSmIP() {
        // get connected n/w info
        NetworkInfo networkInfo = NetworkUtil.getBoundNetworkInfo();
        if (networkInfo == null) {  // even if binding is disabled, consider currently connected network info
            networkInfo = NetworkUtil.getInfo();
        }
        boolean isConnected = networkInfo != null && networkInfo.isConnected();
        if (isConnected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            SnmpManager manager = SnmpManager.getInstance(Utility.readSMIP());
            manager.get(getConnectionOID(), this);
        } else {
            publishError("Please connect wifi with cnArcher dongle");
        }
    }

    /**
     * Each subclass supplies the OID that readSmIP queries to confirm the device connection.
     */
    abstract OID getConnectionOID();

    /**
     * Works out the image file name for logging; a multi-image needs a variant matching imgCode,
     * and if there is none an error is published and nothing runs.
     */
    protected void begin() {
        String path;
        if (bsi instanceof SingleSoftwareImage) {
            SingleSoftwareImage ssi = (SingleSoftwareImage) bsi;
            path = ssi.getFileName();
        } else {
            Img img = ((MultiSoftImage) bsi).getImgByVariant(imgCode);
            if (img == null) {
                publishError("No Image Path found for device variant: " + imgCode);
                return;
            }
            path = img.getFileName();
        }
        publishProgress("Checking existing images…");
        final String name = path;
        // The status switch runs on the executor thread, so downloadFile and checkSMConnection
        // start from there and not from the caller's thread.
        ScheduledExecutor.getInstance().execute(() -> {
            switch (bsi.getDownloadStatus()) {
                case NOT_DOWNLOADED:
                    InstallerLog.d(TAG, name + " doest not exist. Attempting download…");
                    downloadFile();
                    break;

                case DOWNLOADED:
                    InstallerLog.d(TAG, name + " already exists");
                    checkSMConnection();
                    break;

                case DOWNLOADING:
                    InstallerLog.d(TAG, name + " is already downloading.");
                    registerReceiver();
                    publishProgress(bsi.getDownloadProgress());
                    break;
            }
        });
    }

}
