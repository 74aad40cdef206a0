/*
 * Retained fragment that downloads a fixed list of images through DownloadService and reports
 * their combined progress to the host activity. onCreate registers a local broadcast receiver on
 * the application context. It then either binds to a running service and hands over the list on
 * connect, or starts the service with DOWNLOAD_ALL and the list. Each progress broadcast updates
 * the image that matches its URL, and the average over all images goes to the activity; at 100 the
 * receiver is removed and success reported. The activity is held weakly and reset in onAttach and
 * onDetach, so reports made while detached are skipped.
 */
package com.dallator.cnArcher.features.download;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageDownloadFragment extends CambiumBaseFragment implements ServiceConnection {
    public static final String TAG = ImageDownloadFragment.class.getSimpleName();

    private static final String ARG_LIST = "images";

    private ArrayList<BaseSoftwareImage> list;
    /**
     * Weak, so the retained fragment does not keep an old activity alive; every report checks for
     * null before use.
     */
    private WeakReference<CambiumBaseActivity> mActivity = new WeakReference<>(null);
    /**
     * The application context registers the receiver and owns the bind, so both outlive activity
     * instances recreated around the retained fragment.
     */
    private Context appContext;
    private boolean bound;

    /**
     * A completion counts as 100% progress. An error removes the receiver, so any later events for
     * the batch are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url = intent.getStringExtra("ImageURI");

            InstallerLog.i(TAG, "Broadcast Received: " + action);

            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "DOWNLOAD_COMPLETE":
                        handleProgress(url, 100);
                        break;

                    case "DOWNLOAD_ERROR":
                        String error = intent.getStringExtra("errorMessage");
                        publishError(error);
                        unregisterReceiver();
                        break;

                    case "DOWNLOAD_PROGRESS":
                        int progress = intent.getIntExtra("Progress", 0);
                        handleProgress(url, progress);
                        break;
                }
            }
        }
    };

    public static ImageDownloadFragment newInstance(ArrayList<BaseSoftwareImage> list) {
        // Rejecting an empty list keeps the division in getTotalProgress from dividing by zero.
        if (list.isEmpty()) {
            throw new IllegalArgumentException("Download list cannot be empty");
        }

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_LIST, list);

        ImageDownloadFragment fragment = new ImageDownloadFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once, and registration and the service
        // start are not repeated on rotation.
        setRetainInstance(true);
        list = getArguments().getParcelableArrayList(ARG_LIST);
        appContext = getActivity().getApplicationContext();
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, Utility.getDownloadBroadcastFilter());

        if (DownloadService.isServiceRunning()) {
            Intent intent = new Intent(getActivity(), DownloadService.class);
            bound = appContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } else {
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.setAction("DOWNLOAD_ALL");
            intent.putParcelableArrayListExtra("EXTRA_DATA", list);
            getActivity().startService(intent);
        }
    }

    /**
     * A single image matches when its own URL equals the broadcast URL; a multi image matches when
     * any part's URL does. A single image at 100 is marked downloaded and its version stored under
     * PREF_VERSION_PMP. A multi image is marked once its overall progress reaches 100 and stored
     * under PREF_VERSION_ePMP. The loop stops at the first match.
     */
    private void handleProgress(final String imgUri, int progress) {
        for (BaseSoftwareImage img : list) {
            if (img instanceof SingleSoftwareImage) {
                SingleSoftwareImage image = (SingleSoftwareImage) img;
                if (imgUri.equals(image.getUrl())) {
                    image.setDownloadProgress(progress);

                    if (progress == 100) {
                        image.setDownloadStatus(DownloadStatus.DOWNLOADED);
                        PrefManager.getInstance().putString("PREF_VERSION_PMP", img.getVersion());
                    }

                    publishProgress();

                    return;
                }
            } else {
                MultiSoftImage image = (MultiSoftImage) img;
                for (Img x : image.getDataSet()) {
                    if (x.url.equals(imgUri)) {
                        x.progress = progress;

                        if (image.getDownloadProgress() == 100) {
                            image.setDownloadStatus(DownloadStatus.DOWNLOADED);
                            PrefManager.getInstance().putString("PREF_VERSION_ePMP", img.getVersion());
                        }

                        publishProgress();

                        return;
                    }

                }

            }
        }
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
    }

    /**
     * Integer average with truncation, for example 100 and 50 give 75, while 100 and 99 give 99.
     */
    public int getTotalProgress() {
        int total = 0;
        for (BaseSoftwareImage x : list) {
            total += x.getDownloadProgress();
        }

        return total / list.size();
    }

    private void publishSuccess() {
        if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(() -> mActivity.get().stopProgress(true));
        }
    }

    /**
     * Reaching 100 stops listening and reports success instead of another progress value.
     */
    private void publishProgress() {
        int progress = getTotalProgress();
        if (progress == 100) {
            unregisterReceiver();
            publishSuccess();
        } else if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(() -> mActivity.get().publishProgress(String.valueOf(progress)));
        }
    }

    private void publishError(final String error) {
        if (mActivity.get() != null) {
            mActivity.get().runOnUiThread(() -> mActivity.get().stopProgressWithError(error));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a CambiumBaseActivity, or this cast throws.
        mActivity = new WeakReference<>((CambiumBaseActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        // Unbinds only if the bind in onCreate succeeded; a service started instead of bound needs
        // no unbind.
        if (bound) {
            appContext.unbindService(this);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * A service that was already running receives the list here; a newly started one received it
     * in the start intent.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ((DownloadService.SvcBinder) binder).getService().downloadAll(list);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // nothing to do
    }
}
