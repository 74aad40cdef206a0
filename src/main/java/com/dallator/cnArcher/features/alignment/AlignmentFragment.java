/*
 * Polls the radio for alignment readings every 400 ms while the fragment is resumed and forwards
 * each reading to the AlignmentCallback given to newInstance. onResume starts a new single-thread
 * scheduler. Each tick does nothing while paused or while an earlier request is still outstanding,
 * which the inProgress flag tracks. Replies come back through the helper's callbacks: onLogin
 * chains into getAlign, onAlignUpdate clears inProgress, and errors stop the scheduler and report
 * to the hosting activity. onPause stops polling and logs out.
 */
package com.dallator.cnArcher.features.alignment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dallator.cnArcher.activities.BaseDrawerActivity;
import com.dallator.cnArcher.base.logger.Log;
import com.dallator.cnArcher.base.ui.CambiumBaseFragment;
import com.dallator.cnArcher.utils.EPMPHTTPHelper;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlignmentFragment extends CambiumBaseFragment implements EPMPHTTPHelper.LoginCallback, EPMPHTTPHelper.AlignDataCallback {
    public static final String TAG = AlignmentFragment.class.getSimpleName();

    /**
     * Set in onAttach and reset to an empty reference in onDetach; showError checks it for null
     * before use.
     */
    private WeakReference<BaseDrawerActivity> mActivity = new WeakReference<>(null);
    private Future future;
    private ScheduledExecutorService worker;
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    private AlignmentCallback callback;

    /**
     * Set before each login or align request and cleared only when a reading reaches the callback
     * or on an error other than ERR_LOGIN.
     */
    private AtomicBoolean inProgress = new AtomicBoolean(false);

    public interface AlignmentCallback {
        void onAlignUpdate(AlignUnits units);
    }

    public static AlignmentFragment newInstance(AlignmentCallback callback) {

        Bundle args = new Bundle();

        AlignmentFragment fragment = new AlignmentFragment();
        // The callback is kept only in this field, not in the arguments Bundle.
        fragment.callback = callback;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the callback, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        isRunning.set(true);
        getAlignmentData();
    }

    public void getAlignmentData() {
        // The previous worker and future references are overwritten, so stopExecutor must run, as
        // onPause does, before this is called again.
        worker = Executors.newSingleThreadScheduledExecutor();
        // The first tick runs at once, then every 400 ms at a fixed rate; isRunning is false after
        // onPause.
        future = worker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ePMP getAlignment called");
                if (isRunning.get()) {
                    getAlignment();
                }
            }
        }, 0, 400, TimeUnit.MILLISECONDS);
    }

    private void getAlignment() {

        // Skips the tick while an earlier login or align request has not yet answered.
        if (inProgress.get())
            return;

        inProgress.set(true);

        if (EPMPHTTPHelper.isLoggedIn()) {
            EPMPHTTPHelper.getInstance().getAlign(this);
        } else {
            EPMPHTTPHelper.getInstance().login(this);
        }
    }

    @Override
    public void onPause() {
        InstallerLog.d(TAG, "onPause called");
        isRunning.set(false);
        stopExecutor();
        EPMPHTTPHelper.getInstance().logout();
        super.onPause();
    }

    private void stopExecutor() {
        if (future != null && !future.isCancelled()) {
            // Passing true interrupts a tick that is already running.
            future.cancel(true);
        }
        if (worker != null) {
            worker.shutdownNow();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<>((BaseDrawerActivity) getActivity());
    }

    @Override
    public void onDetach() {
        mActivity = new WeakReference<>(null);
        super.onDetach();
    }

    @Override
    protected void showError(String msg) {
        InstallerLog.e(TAG, msg);
        // Polling stays stopped after an error until the next onResume builds a new scheduler.
        inProgress.set(false);
        stopExecutor();
        if (mActivity.get() != null) {
            mActivity.get().stopProgressWithError(msg);
        }
    }

    @Override
    public void onAlignUpdate(AlignUnits align) {
        if (callback != null) {
            callback.onAlignUpdate(align);
            // inProgress is cleared only when a callback exists; with a null callback it stays set
            // and later ticks skip.
            inProgress.set(false);
        }
    }

    @Override
    public void onAlignError(String err) {
        // ERR_LOGIN triggers a new login and leaves inProgress set, so onLogin carries on with
        // getAlign.
        if ("ERR_LOGIN".equals(err)) {
            EPMPHTTPHelper.getInstance().login(this);
        } else {
            showError(err);
            inProgress.set(false);
        }
    }

    @Override
    public void onLogin() {
        EPMPHTTPHelper.getInstance().getAlign(this);
    }

    @Override
    public void onAuthFail() {
        // inProgress is not cleared here, so ticks keep skipping until another callback resets it.
        EPMPUtils.showEPMPPasswordDialog(getActivity(), this);
    }

    @Override
    public void onLoginFail(String err) {
        showError(err);
    }
}
