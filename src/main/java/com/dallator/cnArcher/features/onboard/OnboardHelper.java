/*
 * Wraps the asynchronous REST calls used to onboard a device: device and job status, software
 * versions, configuration templates, saving configuration, updating location and variables,
 * claiming and approving devices, and validating and claiming serial numbers. Every request is
 * built from the shared Retrofit service and enqueued, and results go either to the
 * OnboardCallback given to the two-argument constructor or to a callback passed into the
 * individual method. Two polling loops share the one future field and the scheduled executor.
 * startStatusScheduler repeatedly runs getStatus. startJobStatusScheduler repeatedly runs
 * getJobStatus for the jobId that applyTemplateConfiguration stores. stopStatusScheduler cancels
 * whichever schedule was stored last. Per-loop atomic flags make a tick skip its request while the
 * previous one is still outstanding.
 */
package com.dallator.cnArcher.features.onboard;

import android.text.TextUtils;
import android.util.Log;

import com.dallator.cnArcher.base.concurrent.ScheduledExecutor;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.cnPilot.ClaimCallback;
import com.dallator.cnArcher.features.cnPilot.ClaimMSN;
import com.dallator.cnArcher.features.cnPilot.ClaimedDevice;
import com.dallator.cnArcher.features.cnPilot.ProgressCallback;
import com.dallator.cnArcher.features.cnPilot.ResultCallback;
import com.dallator.cnArcher.features.cnPilot.Status;
import com.dallator.cnArcher.features.cnPilot.ValidateMSNCallback;
import com.dallator.cnArcher.features.cnRanger.CnRangerSimData;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.model.Config;
import com.dallator.cnArcher.model.ConfigurationUpdateRequest;
import com.dallator.cnArcher.model.CreateJobResponse;
import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.DeviceStatusResponse;
import com.dallator.cnArcher.model.GenericErrorResponse;
import com.dallator.cnArcher.model.GenericStatusResponse;
import com.dallator.cnArcher.model.JobStatusResponse;
import com.dallator.cnArcher.model.LoginErrorResponse;
import com.dallator.cnArcher.model.OnBoardSucess;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.model.TemplateData;
import com.dallator.cnArcher.services.OnboardServices;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.CommonUtility;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.compress.utils.Lists;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnboardHelper {

    private static final String TAG = OnboardHelper.class.getSimpleName();

    /**
     * Receives the results of every call tied to the current device. Only the two-argument
     * constructor sets it, so methods that report through it need an instance built that way.
     */
    private OnboardCallback onboardCallback;
    /**
     * Supplies the MAC used for status matching, saving configuration and the template job, and
     * the type that selects the software package set.
     */
    private Device device;
    /**
     * Set to true by a status tick just before getStatus runs, and cleared when that request's
     * response or failure arrives. Ticks that fire while a request is outstanding therefore issue
     * nothing.
     */
    private AtomicBoolean isStatusPending = new AtomicBoolean(false);

    /**
     * Plays the same role as isStatusPending for the job-status loop: set by a job tick and
     * cleared in getJobStatus's response and failure handlers.
     */
    private AtomicBoolean isJobPending = new AtomicBoolean(false);

    /**
     * Numbers each getStatus call for the log only. Responses log the current value, which may
     * already belong to a later call.
     */
    private AtomicInteger statusReqNo = new AtomicInteger(0);

    private static final String DEVICE_SOFTWARE_LIST_FETCH_ERR = "Failed to fetch the " +
            "Device Software list.Check your Network.";
    /**
     * Numbers getJobStatus calls for the log, in the same way statusReqNo does for status calls.
     */
    private AtomicInteger jobReqNo = new AtomicInteger(0);
    /**
     * Holds the time of the first failure in a run of consecutive status failures, with zero
     * meaning no run is open. Any HTTP response resets it to zero, and getStatus's failure handler
     * compares elapsed time against it.
     */
    private AtomicLong statusStartTime = new AtomicLong();
    /**
     * Holds the schedule started most recently by either start method. Each start overwrites it,
     * so only that latest schedule can be cancelled through stopStatusScheduler.
     */
    private Future future;

    /**
     * Sets both the period of the two polling loops and the unit-less count passed with
     * TimeUnit.SECONDS, so a tick fires every 5 seconds.
     */
    private static final int DELAY_IN_SECONDS = 5;

    /**
     * Lists the job state codes matched against the state of the first device in a job-status
     * response. getJobStatus maps each code to one OnboardCallback method.
     */
    private static final int NOT_STARTED = -1;
    private static final int STOPPED = 0;
    private static final int STARTED = 1;
    private static final int SUCCESS = 2;
    private static final int FAILURE = -2;
    private static final int SKIPPED = -3;
    private static final int COMPLETE = 3;
    private static final String ERR = "Error ";
    /**
     * Placed as the first entry of the version list handed to onSoftWaresFetched. It is
     * package-visible, so other classes in this package can recognise that entry.
     */
    static final String NO_CHANGE = "No change";
    /**
     * Written when job creation succeeds and read by each getJobStatus call. Until a job is
     * created it keeps the default of zero.
     */
    private long jobId;


    /**
     * Leaves onboardCallback and device null, so this instance suits only the methods that receive
     * their own callback and identifiers as arguments.
     */
    public OnboardHelper() {
    }


    OnboardHelper(OnboardCallback onboardCallback, Device device) {
        this.onboardCallback = onboardCallback;
        this.device = device;
    }

    /**
     * Call the device status REST API and call the callbacks
     * when the response is success or failure.
     * <p>
     * Checks if current device exists in status or not.
     */

    private void getStatus() {

        // incrementAndGet runs before the request is enqueued, so the logged number identifies
        // this call.
        InstallerLog.d(TAG, "getStatus called: " + statusReqNo.incrementAndGet());

        CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(OnboardServices.class)
                .getStatus().enqueue(new Callback<DeviceStatusResponse>() {
            @Override
            public void onResponse(Call<DeviceStatusResponse> call, Response<DeviceStatusResponse>
                    response) {
                InstallerLog.d(TAG, "getStatus response: " + statusReqNo.get());
                // Any HTTP response, even an error status, closes the failure window. A later
                // network failure then starts a fresh timeout period.
                statusStartTime.set(0);

                try {
                    // A missing body or data object fails here, and the catch block below reports
                    // it as a processing error.
                    List<Device> deviceList = response.body().getData().getDevices();

                    // MACs are compared case-insensitively, and the first matching entry is the
                    // one displayed.
                    for (Device d : deviceList) {
                        if (device.getMac().equalsIgnoreCase(d.getMac())) {

                            // onStatusReceived is called before displayStatus for the same device.
                            onboardCallback.onStatusReceived();

                            onboardCallback.displayStatus(d);

                            return;
                        }
                    }

                    // Reached when no entry's MAC matches, which includes an empty device list.
                    onboardCallback.showErrorCalled("Error: Claimed device not found in on-boarding queue.");


                } catch (Exception ex) {
                    String err = "Error in processing device status: " + ex.getMessage();
                    InstallerLog.e(TAG, err, ex);
                    onboardCallback.showErrorCalled(err, ex);
                } finally {
                    // Runs on every path, including the early return after a match and any
                    // exception, so the next tick is always free to poll again.
                    isStatusPending.set(false);
                }
            }

            @Override
            public void onFailure(Call<DeviceStatusResponse> call, Throwable t) {

                InstallerLog.e(TAG, "getStatus failure: " + statusReqNo.get());

                // compareAndSet succeeds only when no failure window is open, so the first failure
                // in a run just logs and records its time. Later failures log until the elapsed
                // time reaches OnBoardFragment.STATUS_SERVICE_TIME_OUT, then show the error. For
                // example, with the window opened at 10000 ms, a failure at 10000 ms plus the
                // timeout is shown. The time is not reset here, so every further failure is shown
                // too, until a response arrives.
                if (statusStartTime.compareAndSet(0, System.currentTimeMillis())) {
                    InstallerLog.e(TAG, "Failed to get device on-boarding status. Check your Network.", t);
                } else if (System.currentTimeMillis() - statusStartTime.get() >= OnBoardFragment.STATUS_SERVICE_TIME_OUT) {

                    String errMsg = "Failed to get device on-boarding status. Check your Network.";
                    onboardCallback.showErrorCalled(errMsg, t);
                } else {
                    String errMsg = "Failed to get device on-boarding status. Check your Network.";
                    InstallerLog.e(TAG, errMsg, t);
                }
                // Cleared after whichever branch ran, so failures never stop the polling loop.
                isStatusPending.set(false);

            }
        });
    }


    /**
     * Fetches the software versions available for the given SM type and
     * passes them to the callback, with "No change" as the first entry.
     */
    public void getSoftware(SMType smType) {


        OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class);

        InstallerLog.d(TAG,"SMType: " + smType);

        // The package set is chosen by the device's own type, upper-cased. smType is used only to
        // pick a key inside the response.
        Call<ResponseBody> call = onboardServices.
                getSoftwarePackages(device.getEType().toUpperCase());

        InstallerLog.d(TAG,"Fetching Device Software list for ePMP.");


        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {


                try {
                    // A null body, which Retrofit gives for non-2xx statuses, is reported with the
                    // network message rather than a parse error.
                    if (response.body() == null) {
                        onboardCallback.showErrorCalled(DEVICE_SOFTWARE_LIST_FETCH_ERR);
                        return;
                    }
                    // string() consumes the response stream, so the body text is read once and
                    // kept in res.
                    String res=response.body().string();

                    Log.d(TAG,"response ePMP: " + res);
                    JSONObject jsonObject = new JSONObject(res);
                    // Follows the path data → packages → <smType> → versions, and takes the keys
                    // of the versions object as the version names, ignoring their values.
                    // getJSONObject throws JSONException if any level is missing, and that is
                    // reported as "Parse Exception".
                    Iterator versions = jsonObject.getJSONObject("data").getJSONObject("packages").
                            getJSONObject(smType.toString()).getJSONObject("versions").keys();
                    List<String> ARList = Lists.newArrayList(versions);
                    // Inserting at index 0 shifts the server versions down, so keys "a" and "b"
                    // become the list "No change", "a", "b".
                    ARList.add(0, NO_CHANGE);


                    onboardCallback.onSoftWaresFetched(ARList);



                } catch (IOException e) {
                    e.printStackTrace();

                    onboardCallback.showErrorCalled(DEVICE_SOFTWARE_LIST_FETCH_ERR, e);

                }catch (JSONException e){
                    e.printStackTrace();
                     onboardCallback.showErrorCalled("Parse Exception");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onboardCallback.showErrorCalled(DEVICE_SOFTWARE_LIST_FETCH_ERR, t);

            }
        });
    }

    /**
     * Fetches the SM configuration templates for the given SM type and
     * passes them to the callback, sorted by name.
     */
    public void getTemplates(SMType smType) {


        // Sends a JSON filter as the request argument. It asks for templates whose mode is sm and
        // whose type equals smType.toString(), and whose default flag is false or null, which
        // excludes default templates. %1$s is the only placeholder, filled from smType.
        Call<TemplateData> call = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class).getTemplates(String.format(
                        "{\"template\":{\"AND\":[{\"mode\":\"sm\"},{\"type\":\"%1$s\"}," +
                        "{\"OR\":[{\"default\":false},{\"default\":null}]}]}}",
                            smType.toString()));

        InstallerLog.d(TAG,"Fetching the Device Template from cloud.");
        // The progress dialog opens before the request is enqueued. Both onResponse and onFailure
        // close it first, before any other handling.
        onboardCallback.startProgressDialog("fetching template");
        call.enqueue(new Callback<TemplateData>() {
            @Override
            public void onResponse(Call<TemplateData> call, Response<TemplateData> response) {


                onboardCallback.stopProgressDialog();

                try {

                    TemplateData templateData = response.body();
                    // The templates are copied into a new ArrayList, so the removals and sort
                    // below act on this copy.
                    List<TemplateData.DataBean.TemplatesBean> templatesBeans = new
                            ArrayList<>(templateData.getData().getTemplates());

                    InstallerLog.d(TAG,"Total Templates received: " + templatesBeans.size());


                    // Walks backwards so that removing an element never shifts an index still to
                    // be visited. Templates whose mode string does not contain "sm" as a substring
                    // are dropped, which repeats the server-side filter on the client.
                    for(int i=templatesBeans.size() - 1; i >=0 ; i--){

                        if(templatesBeans.get(i).getMode().contains("sm") == false){
                                templatesBeans.remove(templatesBeans.get(i));
                        }
                    }


                    InstallerLog.d(TAG,"Total Templates for SM: " + templatesBeans.size());

                    //Sort the Templates in alphabetical order based on the Template name

                    Collections.sort(templatesBeans, (o1, o2) -> o1.getName().
                            toLowerCase().compareTo(o2.getName().toLowerCase()));

                    onboardCallback.onTemplateFetched(templatesBeans);



                } catch (Exception e) {

                    // Catches a null body or data as well as a null name or mode hit during
                    // filtering and sorting, and reports all of these as one fetch error.
                    onboardCallback.showErrorCalled("Error in fetching the Device Template list.", e);

                }
            }

            @Override
            public void onFailure(Call<TemplateData> call, Throwable t) {

                onboardCallback.stopProgressDialog();
                onboardCallback.showErrorCalled("Failed to fetch the Device Template list.Check your Network.", t);

            }
        });
    }

    /**
     * Saves the SM configuration for the current device on cnMaestro and call the callbacks
     * when the response is success or failure.
     *
     * @param config : payload for the api call.
     */
    public void onBoardNow(Config config) {

        // Sends the given Config for the current device, keyed by its MAC.
        Call<OnBoardSucess> call = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class).config(device.getMac(), config);

        InstallerLog.d(TAG,"Saving SM Configuring on cnMaestro. configuration :: " + config.toString());

        call.enqueue(new Callback<OnBoardSucess>() {
            @Override
            public void onResponse(Call<OnBoardSucess> call, Response<OnBoardSucess> response) {

                OnBoardSucess responseBody = response.body();

                // Success requires a body, a data object and a non-empty message. Any other
                // response, including HTTP errors where Retrofit leaves the body null, takes the
                // else branch.
                if (responseBody != null && responseBody.getData() != null &&
                        !TextUtils.isEmpty(responseBody.getData().getMessage())) {

                    InstallerLog.d(TAG,"SM configuration saved successfully on cnMaestro.");
                    InstallerLog.d(TAG,"SM approved successfully with mac :: " + device.getMac());

                    // On success the details are updated with an empty string before approval is
                    // signalled.
                    onboardCallback.updateOnBoardingDetails("");
                    onboardCallback.onApprovalDone();

                } else {

                    // Onboarding options are re-enabled on both failure paths here and in
                    // onFailure. On this path it happens before the error is shown, while
                    // onFailure shows the error first.
                    onboardCallback.enableOnBoardOptions();
                    if (responseBody == null) {
                        onboardCallback.showErrorCalled("Failed to save the configuration with null response.");
                    } else {
                        onboardCallback.showErrorCalled("Failed to save the configuration with response." + responseBody.toString());
                    }
                }


            }

            @Override
            public void onFailure(Call<OnBoardSucess> call, Throwable t) {

                onboardCallback.showErrorCalled("Failed to save the configuration: Onboarding failed", t);
                onboardCallback.enableOnBoardOptions();

            }
        });

    }


    /**
     * Updates the location variables of the device and call the callbacks
     * when the response is success or failure.
     */
    public void updateLocation(InstallSummary installSummary,LocationUpdateCallback locationUpdateCallback) {

        // Coordinates are sent as strings through "" + double concatenation, so a longitude of
        // 12.5 becomes "12.5".
        JsonObject configJson = new JsonObject();
        configJson.addProperty("LONGITUDE", "" + installSummary.getLongitude());
        configJson.addProperty("LATITUDE", "" + installSummary.getLatitude());

        //replace "-" with ":" in the mac address
        String smMac = installSummary.getMac().replace("-", ":");

        // Uses the same updateVars endpoint as updateVariable, but sends only the two coordinate
        // keys.
        Call<GenericStatusResponse> call = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class).updateVars(smMac, configJson);

        call.enqueue(new Callback<GenericStatusResponse>() {
            @Override
            public void onResponse(Call<GenericStatusResponse> call, Response<GenericStatusResponse> response) {


                // With a null locationUpdateCallback the response is ignored; the request is still
                // sent.
                if (locationUpdateCallback != null) {
                    if (response != null && response.body() != null) {
                        GenericStatusResponse body = response.body();
                        // A body whose data reports failure gives onLocationNotUpdated(null). A
                        // missing body gives a message built by getError from the error body
                        // instead.
                        if (body.getData().isSuccess()) {
                            locationUpdateCallback.onLocationUpdated();
                        } else {
                            locationUpdateCallback.onLocationNotUpdated(null);
                        }
                    } else {
                        String error = getError(response);
                        locationUpdateCallback.onLocationNotUpdated(error);
                    }
                }
            }

            @Override
            public void onFailure(Call<GenericStatusResponse> call, Throwable t) {

                if (locationUpdateCallback != null) {
                    // Network failures are reported as "Error " followed by the throwable's
                    // message.
                    locationUpdateCallback.onLocationNotUpdated(ERR + t.getMessage());
                }
            }
        });
    }

    /**
     * Updates the location and the given variables of the device and call the callbacks
     * when the response is success or failure.
     */
    public void updateVariable(double latitude, double longitude, String mac, List<VariableData> variableDataList) {

        // Coordinates are converted with String.valueOf, giving the same text as updateLocation's
        // concatenation.
        JsonObject configJson = new JsonObject();
        configJson.addProperty("LONGITUDE", String.valueOf(longitude));
        configJson.addProperty("LATITUDE", String.valueOf(latitude));

        // The MAC is checked before any request is built. An empty or null value reports an error
        // and sends nothing.
        if (TextUtils.isEmpty(mac)) {
            onboardCallback.onVariableNotUpdated(ERR + "mac address value is empty");
            return;
        }

        //replace "-" with ":" in the mac address
        String smMac = mac.replace("-", ":");

        // Each variable's label becomes a key. JsonObject.addProperty replaces an existing key, so
        // a label of LONGITUDE or LATITUDE, or a repeated label, overwrites the earlier value.
        for (VariableData vd : variableDataList) {
            configJson.addProperty(vd.getLabel(), vd.getValue());
        }


        Call<GenericStatusResponse> call = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class).updateVars(smMac, configJson);

        call.enqueue(new Callback<GenericStatusResponse>() {
            @Override
            public void onResponse(Call<GenericStatusResponse> call, Response<GenericStatusResponse> response) {

                // Handles the response the same way as updateLocation, but always reports through
                // onboardCallback.
                if (response != null && response.body() != null) {
                    GenericStatusResponse body = response.body();
                    if (body.getData().isSuccess()) {
                        onboardCallback.onVariableUpdated();
                    } else {
                        onboardCallback.onVariableNotUpdated(null);
                    }
                } else {
                    String error = getError(response);
                    onboardCallback.onVariableNotUpdated(error);
                }

            }

            @Override
            public void onFailure(Call<GenericStatusResponse> call, Throwable t) {
                onboardCallback.onVariableNotUpdated(ERR + t.getMessage());
            }
        });
    }


    /**
     * Creates a job that applies the given template to the device and call the callbacks
     * when the response is success or failure.
     */
    public void applyTemplateConfiguration(String templateId, SMType smType) {

        // Builds a request for exactly one device and one template. SMType.PMP maps to one type
        // label, and every other SMType value maps to the other label, used in both the
        // description and the type.
        ConfigurationUpdateRequest configurationUpdateRequest = new ConfigurationUpdateRequest();
        configurationUpdateRequest.setDesc((smType.equals(SMType.PMP) ? "PMP" : "EPMP") + " SM device(s)");
        configurationUpdateRequest.setDevices(new String[]{device.getMac()});
        configurationUpdateRequest.setEType((smType.equals(SMType.PMP) ? "PMP" : "EPMP"));
        configurationUpdateRequest.setNote("");
        // The template id appears both in targets and in the single TargetsData entry.
        configurationUpdateRequest.setTargets(new String[]{templateId});
        ConfigurationUpdateRequest.TargetsData targetsData = new ConfigurationUpdateRequest.TargetsData(templateId);
        configurationUpdateRequest.setTargetsData(new ConfigurationUpdateRequest.TargetsData[]{targetsData});


        Call<CreateJobResponse> call = CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().
                create(OnboardServices.class).applyConfiguration(configurationUpdateRequest);

        InstallerLog.d(TAG,"Updating location :: " + device.getMac() + ", Applying configuration :: " + configurationUpdateRequest.toString());

        call.enqueue(new Callback<CreateJobResponse>() {
            @Override
            public void onResponse(Call<CreateJobResponse> call, Response<CreateJobResponse> response) {

                if (response != null && response.body() != null) {
                    CreateJobResponse body = response.body();
                    if (body.getData().isSuccess()) {
                        // jobId is stored before onJobCreated, so a job-status loop started from
                        // that callback polls the new job.
                        jobId = body.getData().getJobID();
                        onboardCallback.onJobCreated(jobId);
                    } else {
                        onboardCallback.onJobNotCreated("Unable to apply configuration");
                    }
                } else {
                    String error = getError(response);
                    onboardCallback.onJobNotCreated(error);
                }
            }

            @Override
            public void onFailure(Call<CreateJobResponse> call, Throwable t) {

                // The throwable's message is appended directly, with no separator after the fixed
                // text.
                onboardCallback.onJobNotCreated("Error while applying configuration" + t.getMessage());
            }
        });
    }

    /**
     * Starts the scheduler to call the status API at every 5 seconds.
     * Will run forever until stopStatusScheduler called.
     */
    void startStatusScheduler() {

        // An initial delay of 0 runs the first tick at once. Storing into future replaces any
        // earlier schedule handle, whether from this method or startJobStatusScheduler.
        this.future = ScheduledExecutor.getInstance().
                scheduleAtFixedRate(() -> {
                    InstallerLog.i(TAG,"startStatusScheduler: TICK");
                    // compareAndSet checks and sets the flag in one step, so the tick thread and
                    // the callback that clears it cannot both see the flag free at once.
                    if (isStatusPending.compareAndSet(false, true)) {

                        getStatus();
                    }
                }, 0, DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }


    /**
     * Cancels the stored schedule from either loop and clears both pending flags, so a later start
     * polls on its first tick even if an old request has not yet returned.
     */
    void stopStatusScheduler() {
        InstallerLog.d(TAG,"stopStatusScheduler");
        // cancel(false) lets a tick that is already running finish, but stops all future ticks.
        if (future != null)
            future.cancel(false);
        isStatusPending.set(false);
        isJobPending.set(false);
    }


    /**
     * Builds a readable message from an unsuccessful response's error body. It first tries
     * GenericErrorResponse: a present code becomes a "code," prefix, followed by the nested
     * cause's cause if a cause exists, otherwise the message. For example, code "E1" with no cause
     * and message "bad" gives "E1,bad". If that parse threw or gave null, it tries
     * LoginErrorResponse instead.
     */
    private String getError(Response response) {

        String errorBody = null;
        GenericErrorResponse genericErrorResponse = null;
        try {
            // The error body stream is read once here and reused by the fallback parse below.
            errorBody = response.errorBody().string();
            genericErrorResponse = new Gson().fromJson(errorBody, GenericErrorResponse.class);
        } catch (Exception e) {
            InstallerLog.e(TAG,e);
        }
        String err = "";

        if (genericErrorResponse != null) {
            GenericErrorResponse.Error error = genericErrorResponse.getError();
            err += (error.getCode() != null ? error.getCode() + "," : "");
            err += (error.getCause() != null ? error.getCause().getCause() : error.getMessage());
        } else {
            // This text is what is returned when the LoginErrorResponse parse below also fails,
            // since its exception is swallowed.
            err = "Error while parsing device status response errorbody";

            try {
                com.dallator.cnArcher.model.LoginErrorResponse loginErrorResponse = new Gson().
                        fromJson(errorBody, LoginErrorResponse.class);
                // A cause takes priority over the message, matching the order used for
                // GenericErrorResponse.
                err = loginErrorResponse.getError().getCause() != null ? loginErrorResponse.getError().getCause() : loginErrorResponse.getError().getMessage();

            } catch (Exception ex) {

            }

        }

        return err;
    }

    /**
     * Starts the scheduler to call the JobStatus API at every 5 seconds.
     * Will run forever until stopStatusScheduler called.
     */
    void startJobStatusScheduler() {
        // Shares future with the status loop, so stopStatusScheduler cancels this loop too.
        this.future = ScheduledExecutor.getInstance().
                scheduleAtFixedRate(() -> {
                    InstallerLog.i(TAG,"startJobStatusScheduler: TICK");
                    // Guards getJobStatus with isJobPending, in the same way the status loop uses
                    // isStatusPending.
                    if (isJobPending.compareAndSet(false, true)) {

                        getJobStatus();
                    }
                }, 0, DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Call the job status REST API for the current job and call the callback
     * matching the state of the device in the job.
     */

    private void getJobStatus() {

        InstallerLog.d(TAG,"getJobStatus called: " + jobReqNo.incrementAndGet());

        // Reads jobId at call time, so each tick polls whichever job was created last.
        CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().create(OnboardServices.class)
                .getJobStatus(jobId).enqueue(new Callback<JobStatusResponse>() {
            @Override
            public void onResponse(Call<JobStatusResponse> call, Response<JobStatusResponse>
                    response) {

                InstallerLog.d(TAG,"getJobStatus onResponse: " + jobReqNo.get());
                if (response.body() != null) {

                    JobStatusResponse body = response.body();
                    if (body.getData().getDevices() != null) {
                        // Only the first device entry is examined, matching the single device
                        // placed in the job request.
                        JobStatusResponse.Devices deviceState = body.getData().getDevices()[0];

                        // State values outside the seven constants match no case and produce no
                        // callback. The pending flag is still cleared afterwards.
                        switch (deviceState.getState()) {
                            case NOT_STARTED:
                                onboardCallback.onJobNotStarted();
                                break;
                            case STOPPED:
                                onboardCallback.onJobStopped(deviceState.getDevSts(), deviceState.getDevMsg());
                                break;
                            case STARTED:
                                onboardCallback.onJobStarted();
                                break;
                            case SUCCESS:
                                onboardCallback.onJobSuccess(deviceState.getDevSts(), deviceState.getDevMsg());
                                break;
                            case FAILURE:
                                onboardCallback.onJobFailure(deviceState.getDevSts(), deviceState.getDevMsg());
                                break;
                            case SKIPPED:
                                onboardCallback.onJobSkipped(deviceState.getDevSts(), deviceState.getDevMsg());
                                break;
                            case COMPLETE:
                                onboardCallback.onJobComplete(deviceState.getDevSts(), deviceState.getDevMsg());
                                break;
                        }
                    }

                }

                // Cleared whether or not the body or device list was present, so a response
                // without devices does not stop polling.
                isJobPending.set(false);
            }

            @Override
            public void onFailure(Call<JobStatusResponse> call, Throwable t) {

                InstallerLog.e(TAG,"getJobStatus onFailure: " + jobReqNo.get());
                // A failed poll is only logged, and the next tick retries.
                isJobPending.set(false);
            }
        });
    }

    /**
     * Looks up a serial number and reports the serial and available SIM count from the response.
     */
    public void validateMSN(String serialNumber, ValidateMSNCallback validateMSNCallback) {
        CNMaestroUtils.getRetrofitConfig().getServiceRetrofit().
                create(OnboardServices.class).validateMSN(serialNumber).
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // Only statuses 200, 401 and 403 reach a callback. Other codes, including
                        // 404, leave validateMSNCallback uncalled.
                        switch (response.code()){
                            case 200:
                                try {
                                    // Reads data.serialNo and data.availableSimCount as strings. A
                                    // missing key throws JSONException.
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String serial = data.getString("serialNo");
                                    String availableSimCount = data.getString("availableSimCount");
                                    CnRangerSimData cnRangerSimData = new CnRangerSimData(serial,availableSimCount);
                                    validateMSNCallback.onSuccess(cnRangerSimData);
                                    InstallerLog.d(TAG,"validateMSN: " + response.toString());
                                }catch (JSONException e){
                                    // Parse and read errors are only printed. No callback is made
                                    // on these paths.
                                    e.printStackTrace();
                                }catch (IOException e){
                                    e.printStackTrace();
                                }
                              break;

                            case 401:
                            case 403:
                                // A 401 and a 403 are handled identically as an expired token.
                                validateMSNCallback.onTokenExpired();
                                break;
                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        validateMSNCallback.onError(t.toString());
                    }
                });
    }

    public void claimMSN(ClaimMSN claimMSN, String serialNo) {
        OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class);

        JsonObject jsonObject = new JsonObject();
        // The request body is a single-field JSON object: {"serialNo": <serialNo>}.
        jsonObject.addProperty("serialNo", serialNo);
        onboardServices.claimMSN(jsonObject).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        // 200 reaches onSuccess; every other code is reported through onError.
                        switch (response.code()) {
                            case 200:
                                InstallerLog.d(TAG,"claimSimResponse: " + response.toString());
                                claimMSN.onSuccess();
                                break;

                            case 403:
                            case 500:
                            default:
                                // Error text for every status other than 200 comes from
                                // CommonUtility.getErrorMsg.
                                String msg = CommonUtility.getErrorMsg(response);
                                claimMSN.onError(msg);
                                break;

                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure is prefixed with "Failed to claim Sim: " before being
                        // passed to onError.
                        claimMSN.onError("Failed to claim Sim: " + t.getMessage());
                    }
                });
    }

    /**
     * Sends identifier unchanged as the request body with an application/json media type, so the
     * caller must pass JSON text.
     */
    public void claimDevice(String identifier,ClaimCallback claimCallback) {
        OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class);

        onboardServices.claim(RequestBody.create(MediaType.parse("application/json"),identifier)).
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            switch (response.code()) {

                                case 200:
                                    // Expects data.successDevices to hold both a NEWLY_CLAIMED and
                                    // an ALREADY_CLAIMED array. If either is missing, getJSONArray
                                    // throws and the catch block reports the message.
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    jsonObject = jsonObject.getJSONObject("data");
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("successDevices");

                                    JSONArray jsonArrayClaimed = jsonObject1.getJSONArray("NEWLY_CLAIMED");
                                    JSONArray jsonArrayAlreadyClaimed = jsonObject1.getJSONArray("ALREADY_CLAIMED");
                                    ClaimedDevice claimedDevice;

                                    // A newly claimed device takes priority over an
                                    // already-claimed one. Only the first entry of the chosen
                                    // array is read, and its serialNo, type and mac are required.
                                    if (jsonArrayClaimed.length() > 0){
                                        jsonObject1 = jsonArrayClaimed.getJSONObject(0);
                                        String serialNo = jsonObject1.getString("serialNo");
                                        String type = jsonObject1.getString("type");
                                        String mac = jsonObject1.getString("mac");
                                        claimedDevice = new ClaimedDevice(serialNo, mac, type, Status.NEWLY_CLAIMED);
                                        claimCallback.onSuccess(claimedDevice);
                                    } else if (jsonArrayAlreadyClaimed.length() > 0){
                                        jsonObject1 = jsonArrayAlreadyClaimed.getJSONObject(0);
                                        String serialNo = jsonObject1.getString("serialNo");
                                        String type = jsonObject1.getString("type");
                                        String mac = jsonObject1.getString("mac");
                                        claimedDevice = new ClaimedDevice(serialNo,mac,type,Status.ALREADY_CLAIMED);
                                        claimCallback.onSuccess(claimedDevice);
                                    }
                                    else {
                                        // Reached when both arrays are empty.
                                        claimCallback.onError("Failed to claim device: ");
                                    }
                                    break;

                                // A 401 has no body of its own and falls through to the 403 case,
                                // so both report an expired token.
                                case 401:

                                case 403:
                                    claimCallback.onTokenExpired();
                                    break;

                                default:
                                    // Any other status passes the raw error body text to onError.
                                    String err = response.errorBody().string();
                                    claimCallback.onError(err);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            claimCallback.onError(ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        claimCallback.onError("Failed to claim device: " + t.getMessage());
                    }
                });
    }

    public void approve(String uri, ResultCallback resultCallback) {
        OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class);

        // The body is a fixed JSON literal, and the target comes entirely from the uri argument.
        String approveData = "{\"isApproved\":true}";

        onboardServices.approve(uri, RequestBody.create(MediaType.parse("application/json"), approveData)).
                enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            int code = response.code();
                            if (code == 200) {
                                resultCallback.onSuccess();
                            } else {
                                // For statuses other than 200, the raw error body text is reported
                                // with a "Claim Error: " prefix.
                                String err = response.errorBody().string();
                                resultCallback.onError("Claim Error: " + err);

                            }

                        }catch (Exception ex){
                            ex.printStackTrace();
                            resultCallback.onError("Claim Error: " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        resultCallback.onError("Failed to claim device: " + t.getMessage());
                    }
                });
    }

    public void config(String wifiCreds, String deviceSerialNo, String wifiCred, ResultCallback resultCallback) {
        OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class);
        // Sends wifiCred as the JSON body for the device identified by deviceSerialNo.
        onboardServices.config(deviceSerialNo, RequestBody.create(MediaType.parse("application/json"),wifiCred)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int code = response.code();
                if (code == 200){
                    resultCallback.onSuccess();
                }else {
                    try {
                        // For statuses other than 200, the message is taken from error.message in
                        // the error body. If reading or parsing fails, it falls back to the
                        // status, for example "Config Error! Code: 404".
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String cause = jsonObject.getJSONObject("error").getString("message");
                        resultCallback.onError(cause);
                    } catch (IOException e){
                        resultCallback.onError("Config Error! Code: "+code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCallback.onError("Config Error! Code: "+code);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                resultCallback.onError("Config Failed! " + t.getMessage());
            }
        });
    }

    public void checkStatus(String mac, ProgressCallback<Status> callback) {
        OnboardServices onboardServices = CNMaestroUtils.getRetrofitConfig().
                getServiceRetrofit().create(OnboardServices.class);

        // Queries status for a single MAC and reports one of three outcomes through the
        // ProgressCallback.
        onboardServices.getStatus(mac).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int code = response.code();
                if (code == 200){
                    try {
                        // Reads the first entry of data.devices. An empty array or a missing field
                        // throws, and the catch below reports it.
                        JSONArray devices = new JSONObject(response.body().string()).getJSONObject("data").getJSONArray("devices");
                        JSONObject jsonObject = devices.getJSONObject(0);
                        boolean isMgd = jsonObject.getBoolean("isMgd");
                        boolean isOnline = jsonObject.getJSONObject("sys").getBoolean("online");
                        // An online, unmanaged device gives onProgress(null). An offline device
                        // gives OFFLINE whatever its managed flag. An online, managed device gives
                        // ON_BOARDED. For example, online=true with isMgd=false reports progress.
                        if(isOnline && !isMgd){
                            callback.onProgress(null);
                        }else if (!isOnline) {
                            callback.onSuccess(Status.OFFLINE);
                        }else {
                            callback.onSuccess(Status.ON_BOARDED);
                        }
                    } catch (Exception e) {
                        callback.onError(e.getMessage());
                    }
                }else {
                    try {
                        // Error statuses are handled as in config, with the same fallback text
                        // when reading or parsing fails.
                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                        String cause = jsonObject.getJSONObject("error").getString("message");
                        callback.onError(cause);
                    } catch (IOException e){
                        callback.onError("Config Error! Code: "+code);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError("Config Error! Code: "+code);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError("Failed to get device onboarding status! " + t.getMessage());
            }
        });
    }

    /**
     * Chooses which stored server version to check by type. The value "2" reads
     * on_premises_server_version and checks it against "2.2.0-r42". Any other value reads
     * cloud_server_version and checks it against "2.2.0-r5". The comparison itself is done by
     * Utility.checkIfServerVersionSuits.
     */
    public static boolean doesCnMaestroVersionSuitsForConfigUpdate(String type) {
        String version;

        if (type.equals("2")) {
            version = PrefManager.getInstance().getString("on_premises_server_version");
            return Utility.checkIfServerVersionSuits("2.2.0-r42", version);
        } else {
            version = PrefManager.getInstance().getString("cloud_server_version");
            return Utility.checkIfServerVersionSuits("2.2.0-r5", version);
        }
    }

}
