/*
 * Events sent to the onboarding screen: fetched software and template lists, device status,
 * progress and errors, variable updates and configuration job outcomes, plus the location results
 * inherited from LocationUpdateCallback. OnBoardFragment implements it and picks the next step
 * from each result.
 */
package com.dallator.cnArcher.features.onboard;

import com.dallator.cnArcher.model.Device;
import com.dallator.cnArcher.model.TemplateData;

import java.io.IOException;
import java.util.List;

public interface OnboardCallback extends LocationUpdateCallback {
    void displayStatus(Device updatedDevice);

    void onStatusReceived();

    void onSoftWaresFetched(List<String> softwareVersions);

    void enableOnBoardOptions();

    void showErrorCalled(String error, IOException e);

    void showErrorCalled(String error, Throwable throwable);

    void showErrorCalled(String error);

    /**
     * In OnBoardFragment this ends the run as a failure, unlike the showErrorCalled overloads.
     */
    void publishError(String s);

    void startProgressDialog(String s);

    void stopProgressDialog();

    void onTemplateFetched(List<TemplateData.DataBean.TemplatesBean> templates);

    void updateOnBoardingDetails(String details);

    void onApprovalDone();

    void onVariableUpdated();

    void onVariableNotUpdated(String reason);

    void onJobCreated(long jobId);

    void onJobNotCreated(String reason);

    void onJobNotStarted();

    void onJobStarted();

    void onJobStopped(String jobId, String message);

    void onJobSuccess(String jobId, String message);

    void onJobFailure(String jobId, String message);

    void onJobComplete(String jobId, String message);

    void onJobSkipped(String jobId, String message);
}
