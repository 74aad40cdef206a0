/*
 * Builds work orders from scanned JSON with WorkOrder.createFromJSON and checks two things: the
 * AAA phase strings become index values, and the mode decides isAutomated.
 */
package com.dallator.cnArcher.features.workorder;

import com.dallator.cnArcher.model.AAAConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Work-order values matched against R.array.phase_1_strings, phase_2_strings and work_order_modes. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderJsonTest {

    @Test
    public void scannedWorkOrderMapsModeAndAaaPhasesByTheArrays() throws Exception {
        WorkOrder order = WorkOrder.createFromJSON(new JSONObject(
                "{\"type\":\"cnArcherWO\",\"id\":\"W1\",\"mode\":\"automated\",\"security\":\"aaa\","
                        + "\"aaa_phase1\":\"EAPPEAP\",\"aaa_phase2\":\"chap\"}"));
        // getScannedAAAConfig holds the phases as indices, not strings: "EAPPEAP" gives 2 and
        // "chap" gives 1.
        AAAConfig aaa = order.getScannedAAAConfig();
        assertEquals(2, aaa.getPhase1());
        assertEquals(1, aaa.getPhase2());
        assertTrue(order.isAutomated(RuntimeEnvironment.getApplication()));

        // With no mode and no type field the order is not automated, and these phase spellings
        // give indices 1 and 0.
        WorkOrder editable = WorkOrder.createFromJSON(new JSONObject(
                "{\"id\":\"W2\",\"security\":\"aaa\",\"aaa_phase1\":\"eapMSChapV2\",\"aaa_phase2\":\"PAP\"}"));
        assertEquals(1, editable.getScannedAAAConfig().getPhase1());
        assertEquals(0, editable.getScannedAAAConfig().getPhase2());
        assertFalse(editable.isAutomated(RuntimeEnvironment.getApplication()));
    }
}
