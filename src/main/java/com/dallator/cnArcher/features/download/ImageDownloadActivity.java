/*
 * Lists the software images of one SM type from a manifest and lets the user download, cancel or
 * pick one, with the actual transfers done by DownloadService. onCreate takes the type from the
 * intent action or the SM_TYPE extra. It then either checks the internet first, or reuses a
 * manifest already on disk and falls back to that check when there is none. A failed internet test
 * is retried once over a mobile-data binding before an error is shown. Requests that need the
 * service but have no connection are kept in pendingImage and pendingAction and carried out in
 * onServiceConnected. Flipper child 0 is the progress page, 1 the error page and 2 the image list.
 */
package com.dallator.cnArcher.features.download;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.AppConfig;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.PermissionActivity;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.initialsetup.TurnOnWiFiScreen;
import com.dallator.cnArcher.features.upgrade.ExtractHelper;
import com.dallator.cnArcher.features.upgrade.UpgradeActivity;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.DialogUtil;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.NetworkBinding;
import com.dallator.cnArcher.utils.NetworkUtil;
import com.dallator.cnArcher.utils.Utility;
import com.dallator.cnArcher.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ImageDownloadActivity extends PermissionActivity implements NetworkUtil.InternetTestCallback, DownloadInterface, ServiceConnection {

    public static final String ACTION_DL_PMP = "com.dallator.cnArcher.DOWNLOAD_SOFTWARE_IMAGES_PMP";
    public static final String ACTION_DL_EPMP = "com.dallator.cnArcher.DOWNLOAD_SOFTWARE_IMAGES_ePMP";

    private static final String TAG = ImageDownloadActivity.class.getSimpleName();
    private ViewFlipper flipper;
    private TextView txtError;
    private RecyclerView recyclerView;
    private SoftwareAdapter adapter;
    private TextView txtProgress;
    /**
     * Read only when SM_CODE is present and cancel-on-exit mode is off; it is passed to the
     * adapter and forwarded to UpgradeActivity.
     */
    private String smCode;
    /**
     * Image waiting for an internet test or a service bind; it is cleared once handed to the
     * service.
     */
    private BaseSoftwareImage pendingImage;
    /**
     * One of "START_DOWNLOAD", "CANCEL_DOWNLOAD" or "ACTION_DOWNLOAD_STATUS". Non-null means a
     * bind is still owed, and onResume rebinds with it.
     */
    private String pendingAction;
    private DownloadService service;
    private BroadcastReceiver receiver;
    /**
     * Set by the CANCEL_ON_EXIT extra. Leaving during downloads then asks for confirmation,
     * onDestroy broadcasts CANCEL_ALL, and Next leads to TurnOnWiFiScreen instead of closing.
     */
    private boolean cancelOnExit = false;
    /**
     * Lets startDownload(img) skip a new test once one has passed in this activity.
     */
    private boolean isInternetTestAlreadyPassed;
    private boolean isManifestDownloading = false;
    private SMType smType;
    /**
     * Makes sure the mobile-data fallback is tried only once per failed test before the error page
     * is shown.
     */
    private boolean isMobileNetworkBounded;
    /**
     * Set when the bind is requested, before it completes, so onStop still unbinds a connection
     * that is in progress.
     */
    private boolean isBound;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_download);

        setupToolbar();

        flipper = (ViewFlipper) findViewById(com.dallator.cnMaestro.installer.R.id.flipper);
        txtError = (TextView) findViewById(R.id.txtError);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        TextView txtTitle = (TextView) findViewById(com.dallator.cnMaestro.installer.R.id.txtTitle);
        recyclerView = (RecyclerView) findViewById(com.dallator.cnMaestro.installer.R.id.recyclerView);
        Button btnNext = (Button) findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        Button btnSkip = (Button) findViewById(com.dallator.cnMaestro.installer.R.id.btnSkip);
        btnSkip.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        findViewById(R.id.btnRetry).setOnClickListener(this);
        findViewById(R.id.imgError).setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Only the presence of these extras matters, not their values.
        cancelOnExit = getIntent().hasExtra("CANCEL_ON_EXIT");
        boolean singleImage = getIntent().hasExtra("SM_CODE");

        String action = getIntent().getAction();
        if (ACTION_DL_PMP.equals(action)) {
            smType = SMType.PMP;
        } else if (ACTION_DL_EPMP.equals(action)) {
            smType = SMType.ePMP;
        } else if (getIntent().hasExtra("SM_TYPE")) {
            smType = (SMType) getIntent().getSerializableExtra("SM_TYPE");
        }

        setTitle(getString(R.string.software_images_, smType.toString()));

        // Cancel-on-exit mode always goes straight to the internet check and shows Skip. Otherwise
        // a saved manifest is used if one exists; in single-image mode Next is hidden and the
        // title asks the user to pick an image.
        if (cancelOnExit) {
            checkInternet();
            btnSkip.setVisibility(View.VISIBLE);
        } else {
            if (singleImage) {
                smCode = getIntent().getStringExtra("SM_CODE");
                btnNext.setVisibility(View.GONE);
                txtTitle.setText(R.string.hint_img_select);
            } else {
                btnNext.setText(R.string.btn_done);
            }

            checkManifest();
        }

        // The receiver is created here but registered only in onResume. Events that arrive before
        // the adapter exists are dropped, and rows are matched by the "ImageURI" extra.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String url = intent.getStringExtra("ImageURI");

                InstallerLog.i(TAG, "Broadcast Received: " + action);

                if (adapter != null && !TextUtils.isEmpty(action)) {
                    switch (action) {
                        case "DOWNLOAD_COMPLETE":
                            adapter.onComplete(url);
                            break;

                        case "DOWNLOAD_ERROR":
                            String error = intent.getStringExtra("errorMessage");
                            showSnackbar(error);
                            adapter.onError(url);
                            break;

                        case "DOWNLOAD_PROGRESS":
                            int progress = intent.getIntExtra("Progress", 0);
                            adapter.onProgress(url, progress);
                            break;

                        case "CANCEL_SUCCESS":
                            adapter.onCancelled(url);
                            break;
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while the receiver is unregistered in onPause are not delivered later,
        // so onResume resyncs the row states from the service.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver), Utility.getDownloadBroadcastFilter());
        // A bind cut off by onStop is retried with the same action. Otherwise rows are refreshed
        // from the URLs the service is downloading, or all reset when the service is not running.
        if (pendingAction != null) {
            bindService(pendingAction);
        } else if (adapter != null) {
            if (DownloadService.isServiceRunning()) {
                checkActiveDownloads();
            } else {
                InstallerLog.i(TAG, "DownloadService NOT RUNNING! Assuming no active downloads");
                adapter.initDownloadStatus();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isBound) {
            unbindService(this);
            isBound = false;
            service = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Refresh is offered only once the list is shown and nothing is downloading, the manifest
        // included; each invalidateOptionsMenu call re-runs this check.
        if (recyclerView != null && adapter != null && !adapter.isDownloading() && !isManifestDownloading) {
            getMenuInflater().inflate(R.menu.menu_img_download, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menuRefresh:
                checkInternet();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onBackPressed() {
        // Confirming the dialog calls finish(), and onDestroy then broadcasts CANCEL_ALL because
        // cancelOnExit is set.
        if (cancelOnExit && adapter != null && adapter.isDownloading()) {
            DialogUtil.alert(this, "Alert", "Are you sure you want to cancel all downloads", "Yes", "No", (dialog, which) -> finish());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A manifest saved at SOFTWARE_MANIFEST_PATH is reused without any network use; only when it
     * is absent is the internet checked and a new manifest fetched.
     */
    private void checkManifest() {
        File file = new File(AppConfig.SOFTWARE_MANIFEST_PATH);
        if (file.exists()) {
            processManifest(AppConfig.SOFTWARE_MANIFEST_PATH);
        } else {
            checkInternet();
        }
    }

    private void checkInternet() {
        // If no test has passed yet and the binding is to Wi-Fi, that binding is released before
        // testing. A binding already on mobile data is recorded, so a failed test goes straight to
        // the error page.
        NetworkInfo bindedNetworkInfo = NetworkUtil.getBoundNetworkInfo();// if NetworkUtil is bounded to Wifi interface
        if (!isInternetTestAlreadyPassed && bindedNetworkInfo != null && bindedNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            NetworkBinding.disableWifiBinding(PrefManager.VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME);
        }
        if (bindedNetworkInfo != null && bindedNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            isMobileNetworkBounded = true;
        }

        txtProgress.setText(R.string.checking_internet);
        flipper.setDisplayedChild(0);

        // The async test reports to onInternetTestDone, which posts its UI work through
        // runOnUiThread.
        if (NetworkUtil.isConnected()) {
            NetworkUtil.isInternetAvailableAsync(this);
        } else {
            Log.e(TAG, "No internet");
            showError(R.string.no_internet);
        }
    }

    @Override
    public void onInternetTestDone(boolean success) {
        if (success) {
            isInternetTestAlreadyPassed = true;
            Log.d(TAG, "Internet available");
            runOnUiThread(() -> {
                if (pendingImage != null) {
                    flipper.setDisplayedChild(2);
                    startDownload();
                } else {
                    getManifest();
                }
            });
        } else {
            isInternetTestAlreadyPassed = false;
            if (!isMobileNetworkBounded) {
                doMobileNetworkBinding();
            } else {
                NetworkBinding.disableNetworkBinding();
                isMobileNetworkBounded = false;
                Log.e(TAG, "No internet");
                runOnUiThread(() -> showError("Problem downloading manifest file.\nPlease modify android settings to connect to a WIFI SSID with internet connectivity or ensure mobile data is available"));

            }

        }
    }

    /**
     * The flag is set before binding starts, so a failure routed back into
     * onInternetTestDone(false) ends on the error page instead of binding again.
     */
    private void doMobileNetworkBinding() {
        InstallerLog.i(TAG, "doMobileNetworkBinding");
        isMobileNetworkBounded = true;
        new NetworkBinding(new NetworkBinding.NetworkBindingCallback() {
            @Override
            public void onBindingSuccessful() {
                InstallerLog.d(TAG, "on Mobile data BindingSuccessful");
                runOnUiThread(() -> {
                    txtProgress.setText(R.string.checking_internet);
                    NetworkUtil.isInternetAvailableAsync(ImageDownloadActivity.this);
                });

            }

            @Override
            public void onBindingNotSuccessful(int result, String reason) {
                InstallerLog.d(TAG, "on Mobile data onBindingNotSuccessful " + reason);
                // A binding failure counts as a failed test; since the flag is already true, this
                // shows the error.
                onInternetTestDone(false);
            }

            @Override
            public void onBindingStarted() {
                InstallerLog.d(TAG, "Mobile data onBindingStarted invoked");
                runOnUiThread(() ->
                        txtProgress.setText(R.string.enabling_mobile_data_binding)
                );
            }
        }).bindToMobileNetworkAsync();

    }

    private void getManifest() {
        if (!ValidationUtils.isValidUrl(Utility.getSoftwareURL())) {
            showError(R.string.err_image_url);
            return;
        }

        txtProgress.setText(R.string.downloading_manifest);

        // Hides Refresh while the manifest downloads; both onComplete and onError clear the flag
        // and refresh the menu.
        isManifestDownloading = true;
        invalidateOptionsMenu();

        new FileDownloaderTask(new FileDownloadCallback() {
            @Override
            public void onProgress(String url, int progress) {
                isManifestDownloading = true;
            }

            @Override
            public void onComplete(String url, String path) {
                InstallerLog.d(TAG, "device-software.manifest downloaded: " + path);
                isManifestDownloading = false;
                invalidateOptionsMenu();
                processManifest(path);
            }

            @Override
            public void onCancelled(String url) {
            }

            @Override
            public void onError(String url, String error) {
                showError(getString(R.string.err_downloading_manifest, error));
                isManifestDownloading = false;
                invalidateOptionsMenu();
            }
        }).execute(Utility.getSoftwareURL());
    }

    /**
     * Builds a new adapter from the images the manifest lists for smType. When the service is
     * running, rows are first synced with its active downloads and the list is shown afterwards.
     * Parse and I/O errors go to the error page.
     */
    private void processManifest(String filePath) {
        try {
            txtProgress.setText(R.string.processing_manifest);
            ArrayList<BaseSoftwareImage> list = ExtractHelper.getURLsFromManifest(new File(filePath), smType);
            adapter = new SoftwareAdapter(this, this, list, smCode, smType);
            recyclerView.setAdapter(adapter);

            if (DownloadService.isServiceRunning()) {
                checkActiveDownloads();
            } else {
                flipper.setDisplayedChild(2);
                invalidateOptionsMenu();
            }
        } catch (IOException | JSONException e) {
            String err = "Error parsing manifest: " + e.getMessage();
            InstallerLog.e(TAG, err);
            InstallerLog.e(TAG, e);
            showError(err);
        }
    }

    @Override
    public void onClick(View v) {
        // Skip always leads to TurnOnWiFiScreen; Next does so only in cancel-on-exit mode and
        // otherwise just closes.
        switch (v.getId()) {
            case com.dallator.cnMaestro.installer.R.id.btnSkip:
                startActivity(new Intent(this, TurnOnWiFiScreen.class));
                break;

            case com.dallator.cnMaestro.installer.R.id.btnNext:
                if (cancelOnExit) {
                    startActivity(new Intent(this, TurnOnWiFiScreen.class));
                } else {
                    finish();
                }
                break;

            case R.id.imgError:
            case R.id.btnRetry:
                onRetry();
                break;

            default:
                super.onClick(v);
        }
    }

    /**
     * Retry restarts from the internet check, which then fetches a new manifest rather than
     * reading the saved one.
     */
    private void onRetry() {
        flipper.setDisplayedChild(0);
        checkInternet();
    }

    private void showError(String err) {
        txtError.setText(err);
        flipper.setDisplayedChild(1);
    }

    private void showError(int id) {
        showError(getString(id));
    }

    @Override
    protected void onDestroy() {
        // Only in cancel-on-exit mode are running downloads stopped; otherwise they continue in
        // the service after this screen closes.
        if (adapter != null && adapter.isDownloading() && cancelOnExit) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CANCEL_ALL"));
        }
        super.onDestroy();
    }

    /**
     * Covers three cases: running and connected calls the service directly; not running starts it
     * with the image in EXTRA_IMG; running but not connected binds and starts the download in
     * onServiceConnected.
     */
    private void startDownload() {
        if (DownloadService.isServiceRunning() && service != null) {
            service.startDownload(pendingImage);
            pendingImage = null;
        } else {
            // start the service with the pending image, or bind to the running one
            Intent intent = new Intent(this, DownloadService.class);
            intent.setAction("START_DOWNLOAD");
            intent.putExtra("EXTRA_IMG", pendingImage);
            if (!DownloadService.isServiceRunning()) {
                startService(intent);
                pendingImage = null;
            } else {
                bindService("START_DOWNLOAD");
            }
        }
    }

    /**
     * Keeps the progress page up until the URL list arrives, either at once or after the bind.
     */
    private void checkActiveDownloads() {
        txtProgress.setText(R.string.checking_download_progress);
        flipper.setDisplayedChild(0);
        if (service != null) {
            handleDownloadURLs(service.getDownloadingURLs());
        } else {
            bindService("ACTION_DOWNLOAD_STATUS");
        }
    }

    @Override
    public void startDownload(BaseSoftwareImage img) {
        this.pendingImage = img;
        if (isInternetTestAlreadyPassed) {
            startDownload();
        } else {
            checkInternet();
        }
    }

    /**
     * The action is stored so onServiceConnected knows what to run. isBound is set before the
     * result is known.
     */
    private void bindService(final String action) {
        pendingAction = action;
        isBound = true;
        bindService(new Intent(this, DownloadService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void cancelDownload(BaseSoftwareImage img) {
        // Same pattern as a download: use a connected service directly, otherwise bind and cancel
        // on connect.
        pendingImage = img;
        if (service != null) {
            service.cancelDownload(img);
            pendingImage = null;
        } else {
            bindService("CANCEL_DOWNLOAD");
        }
    }

    @Override
    public void onImageSelected(BaseSoftwareImage img) {
        Intent i = new Intent(this, UpgradeActivity.class);
        i.putExtra("SM_TYPE", smType);
        i.putExtra("SM_CODE", smCode);
        i.putExtra("EXTRA_IMG", img);
        startActivity(i);
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((DownloadService.SvcBinder) binder).getService();
        if ("START_DOWNLOAD".equals(pendingAction)) {
            service.startDownload(pendingImage);
        } else if ("CANCEL_DOWNLOAD".equals(pendingAction)) {
            service.cancelDownload(pendingImage);
        } else if ("ACTION_DOWNLOAD_STATUS".equals(pendingAction)) {
            handleDownloadURLs(service.getDownloadingURLs());
        }

        pendingImage = null;
        pendingAction = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * The adapter marks the rows whose URLs are active. The list is then shown and the menu
     * re-evaluated, since the downloading state may have changed.
     */
    private void handleDownloadURLs(List<String> urls) {
        adapter.updateDownloadingURLs(urls);
        adapter.notifyDataSetChanged();
        flipper.setDisplayedChild(2);
        invalidateOptionsMenu();
    }
}
