/*
 * Restarts the alignment data reading when the retry action on an error snackbar is tapped, chosen
 * by smType: cnRanger and ePMP go through the screen's fragment, and PMP goes through
 * checkDeviceType.
 */
package com.dallator.cnArcher.features.alignment;

import android.view.View;

class RetryClickListener implements View.OnClickListener{

    final AlignmentActivity activity;

    RetryClickListener(AlignmentActivity alignmentActivity){
        this.activity = alignmentActivity;
    }

    @Override
    public void onClick(View v) {
        // Any other SM type does nothing.
        switch (activity.smType){
            case cnRanger:
                ((RangerAlignmentFragment)activity.fragment).getRadioStatistics();
                break;

            case PMP:
                activity.checkDeviceType();
                break;
            case ePMP:
                ((AlignmentFragment)activity.fragment).getAlignmentData();
                break;
        }
    }
}
