/*
 * Drives the security path of the review screen end to end against the radio that Stand starts.
 * The test stores a PMP work order and its install summary through the table classes. It opens
 * ReviewSettings with the extras the scan configuration passes and waits for the screen to load.
 * It then taps the security row and plays the started EditWorkOrderSecurity screen by hand. That
 * screen's result is fed back into ReviewSettings, and pressing Next must write the typed key and
 * the key option to the radio. Stand.stop runs after each test to shut the radio down.
 */
package com.dallator.cnArcher.features.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.SMType;
import com.satsuware.usefulviews.LabelledSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Security chosen on the work order's security screen from Review Settings is written to the SM. */
@RunWith(RobolectricTestRunner.class)
public class ReviewSettingsTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void pskEditedForWorkOrderIsWrittenToSm() throws Exception {
        Stand.radio("PMP");
        WorkOrder order = new WorkOrder();
        order.setCustomerId("SEC-1");
        order.setMode("EDITABLE");
        order.setProduct("PMP");
        order.setSmName("sm-SEC-1");
        order.setAddress("");
        order.setPhone("5125550100");
        // Insert returns a URI whose last path segment is parsed as the new row id. The id is kept
        // on the order so the summary and the intent can refer to it.
        order.setDbID(Integer.parseInt(new WorkOrderTable().insert(order).getLastPathSegment()));
        InstallSummary summary = new InstallSummary();
        summary.initDBRequired();
        summary.setWorkOrderID(order.getDbID());
        summary.setSmType(SMType.PMP);
        summary.setDbID(Integer.parseInt(new InstallSummaryTable().insert(summary).getLastPathSegment()));
        // As the radio scan configuration's Done opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewSettings.class)
                .putExtra("WorkOrderID", order.getDbID()).putExtra("SM_TYPE", SMType.PMP).putExtra("InstallSummary", summary);
        ActivityController<ReviewSettings> controller = Robolectric.buildActivity(ReviewSettings.class, intent).setup();
        ReviewSettings review = controller.get();
        View next = review.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        // Next becomes enabled, and the private workOrder field is filled, only after loading, so
        // both are polled with a limit of 30 before anything is clicked. The field is read by
        // reflection because the screen does not expose it.
        Stand.waitFor(() -> next.isEnabled() && ReflectionHelpers.getField(review, "workOrder") != null, 30);

        Stand.click(review, R.id.llSecurity);
        // Robolectric only records the started activity. The test therefore builds the security
        // screen itself from the intent that Stand.started returns.
        Intent edit = Stand.started(review, EditWorkOrderSecurity.class);
        // Pausing and stopping the review screen puts it in the background while the security
        // screen is in front. Restart and resume bring it back after the result has been
        // delivered.
        controller.pause().stop();
        EditWorkOrderSecurity security = Robolectric.buildActivity(EditWorkOrderSecurity.class, edit).setup().get();
        ((LabelledSpinner) security.findViewById(R.id.spinSecurity)).setSelection(1);
        ((LabelledSpinner) security.findViewById(R.id.spinnerType)).setSelection(1);
        // Runs the selection callbacks posted by both spinners, so the screen acts on the chosen
        // entries before the key is typed and saved.
        Stand.idle();
        Stand.type(security, R.id.etCustomKey, "0123456789abcdef");
        Stand.click(security, com.dallator.cnMaestro.installer.R.id.btnSave);
        assertEquals(Activity.RESULT_OK, shadowOf(security).getResultCode());
        // Hands the security screen's result intent to the review screen, as onActivityResult
        // would receive it for the request that started that screen.
        shadowOf(review).receiveResult(edit, Activity.RESULT_OK, shadowOf(security).getResultIntent());
        controller.restart().resume();

        Stand.waitFor(next::isEnabled, 30);
        // The security summary on the review screen must now name the pre-shared key choice.
        assertEquals("Security: Pre-Shared Key", Stand.text(review, R.id.txtSecurity));
        next.performClick();
        // The write to the radio happens in the background after Next. The key is therefore polled
        // for, with a limit of 60, rather than checked at once.
        Stand.waitFor(() -> "0123456789abcdef".equals(Stand.radio.get("authKeySm")), 60);
        // Values read back from the radio carry a type prefix; here the key option must be the
        // integer 1.
        assertEquals("int:1", Stand.radio.get("authKeyOption"));
    }
}
