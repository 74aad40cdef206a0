/*
 * Drives BarcodeScanActivity under Robolectric with a simulated camera. Most tests build a real
 * calling screen (WorkOrdersActivity, ClaimActivity or CnArcherSettings), take the intent it
 * starts for a result, and open the scan screen with that intent. The test then feeds in one
 * generated preview frame holding a QR code, taps the only row of the result sheet, and checks
 * what reaches the caller. The helpers must run in the order open, showCode, tapResult, because
 * the sheet exists only after a frame has been decoded. Preferences the tests write live in the
 * PrefManager singleton and are wiped after each test.
 */
package com.dallator.cnArcher.features.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.cnPilot.ClaimActivity;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.settings.SettingsFragment;
import com.dallator.cnArcher.features.workorder.WorkOrdersActivity;
import com.dallator.cnArcher.utils.Constants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The scan screen on Robolectric's camera: a preview frame holding a QR code, the result sheet, the caller. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanActivityTest {

    /**
     * Runs after every test because PrefManager is process-wide: flags such as IS_TNC_ACCEPTED or
     * keyServerType would otherwise carry into the next test's screens.
     */
    @After
    public void clearPrefs() {
        PrefManager.getInstance().clearPreferences();
    }

    /** Opens the scan screen with the camera allowed and its preview surface made. */
    private static ActivityController<BarcodeScanActivity> open(Intent intent) {
        // Granted before setup so the activity already holds the camera permission when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Registers camera id 0 with ShadowCamera, so the device reports one camera that can be
        // opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<BarcodeScanActivity> scan = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup();
        SurfaceView preview = scan.get().findViewById(R.id.previewSurface);
        // Robolectric does not create the preview surface by itself; calling surfaceCreated on
        // every registered callback lets code that waits for the surface carry on.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return scan;
    }

    /** The camera sends a frame (NV21, as the preview gives it) showing a QR code of the text. */
    private static void showCode(BarcodeScanActivity scan, String text) throws Exception {
        // Takes the dimensions from the preview size the camera reports, so the byte buffer has
        // the size a real preview frame of that camera would have.
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        // The code is drawn as a square on the shorter edge; for a 640x480 preview, side is 480
        // and columns 480 to 639 stay light.
        int w = size.width, h = size.height, side = Math.min(w, h);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-resolution luma plane of w*h bytes followed by interleaved chroma at
        // quarter resolution (w*h/2 bytes); 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only the luma plane is written: dark modules get 16 and everything else 235, the
                // video-range black and white levels.
                nv21[y * w + x] = (byte) (x < side && matrix.get(x, y) ? 16 : 235);
            }
        }
        // Every chroma byte is set to 128, the neutral value, so the frame carries no colour and
        // the decoder sees only the luma pattern.
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // Hands the frame straight to the activity's preview callback, with no Camera object.
        scan.onPreviewFrame(nv21, null);
        // Decoding may finish off the main thread, so the loop alternately drains the main looper
        // and sleeps. There is no early exit, so it always waits about 100 x 10 ms = 1 s for the
        // result sheet to be posted and shown.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The value shown in the result sheet's only row, which is then tapped. */
    private static String tapResult(FragmentActivity scan) {
        // The sheet is found by its fragment tag; when no code was decoded there is no such
        // fragment, and this lookup returns null.
        DialogFragment sheet = (DialogFragment) scan.getSupportFragmentManager().findFragmentByTag("BarcodeResultFragment");
        RecyclerView rows = sheet.getDialog().findViewById(R.id.barcode_field_recycler_view);
        // Measures and lays out the list by hand so the RecyclerView binds its first row; without
        // a layout pass, getChildAt(0) has no child to return.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // The value is read before the click, because the tap acts on the result and the sheet and
        // activity may not stay around.
        String value = ((TextView) rows.getChildAt(0).findViewById(R.id.barcode_field_value)).getText().toString();
        rows.getChildAt(0).performClick();
        // Runs the work that the click posted, such as setting the result or starting the next
        // screen, before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    @Test
    public void workOrderScanFromListReturnsTheCodeAndBackingOutReturnsNone() throws Exception {
        // Preset so the work-orders screen starts with the terms already accepted.
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        WorkOrdersActivity list = Robolectric.buildActivity(WorkOrdersActivity.class).setup().get();
        list.findViewById(R.id.fabScan).performClick();
        // The scan request is the intent the list screen really starts, so the scan screen sees
        // the caller's own action and extras.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;

        BarcodeScanActivity scan = open(request).get();
        String code = "{\"type\":\"cnArcherWO\",\"id\":\"QR-7\"}";
        showCode(scan, code);
        // For a work-order code, tapping the row shows the raw JSON and returns it to the caller
        // with RESULT_OK under the extra "ScanResult".
        assertEquals(code, tapResult(scan));
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(code, shadowOf(scan).getResultIntent().getStringExtra("ScanResult"));

        // A second scan screen opened with the same request and closed with Back yields
        // RESULT_CANCELED and no result intent at all.
        BarcodeScanActivity again = open(request).get();
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getResultIntent());
    }

    @Test
    public void generalScanActionRoutesAConfigurationCodeToSettings() throws Exception {
        // The general scan action is not started for a result. Here a code whose type is
        // cnArcherConf makes the scan screen open CnArcherSettings itself, passing the whole text
        // as "ImportConfig".
        BarcodeScanActivity scan = open(new Intent(Constants.Actions.ACTION_SCAN_QR)).get();
        String code = "{\"type\":\"cnArcherConf\",\"UserConfiguredIP\":\"169.254.1.1\"}";
        showCode(scan, code);
        tapResult(scan);
        Intent settings = shadowOf(scan).getNextStartedActivity();
        assertEquals(CnArcherSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(code, settings.getStringExtra("ImportConfig"));

        // In this mode, plain text that is not one of the typed JSON codes never brings up a
        // result sheet, so the tag lookup finds nothing.
        BarcodeScanActivity other = open(new Intent(Constants.Actions.ACTION_SCAN_QR)).get();
        showCode(other, "WXYZ");
        assertNull(other.getSupportFragmentManager().findFragmentByTag("BarcodeResultFragment"));
    }

    @Test
    public void claimScanFillsTheSerialNumber() throws Exception {
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        ClaimActivity claim = Robolectric.buildActivity(ClaimActivity.class).setup().get();
        claim.findViewById(R.id.imgBarcode).performClick();
        Intent request = shadowOf(claim).getNextStartedActivityForResult().intent;

        BarcodeScanActivity scan = open(request).get();
        // A bare serial, not JSON, is accepted when the claim screen is the caller.
        showCode(scan, "W8ZM0RX1K2AB");
        tapResult(scan);
        // Robolectric does not pass results between activities built separately, so the scan
        // result is handed to the claim screen by hand before its serial field is checked.
        shadowOf(claim).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("W8ZM0RX1K2AB", ((TextView) claim.findViewById(R.id.etMSN)).getText().toString());
    }

    @Test
    public void configurationScanFromSettingsReachesTheImport() throws Exception {
        PrefManager.getInstance().putString("keyServerType", "3");
        CnArcherSettings settings = Robolectric.buildActivity(CnArcherSettings.class).setup().get();
        Preference importConfig = ((PreferenceFragment) settings.getFragmentManager().findFragmentByTag(SettingsFragment.TAG))
                .findPreference("keyImportConfig");
        // Calls the preference's click listener directly instead of tapping a preference row in
        // the list.
        importConfig.getOnPreferenceClickListener().onPreferenceClick(importConfig);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;

        BarcodeScanActivity scan = open(request).get();
        // A configuration code without the app version it was made by.
        showCode(scan, "{\"type\":\"cnArcherConf\"}");
        tapResult(scan);
        shadowOf(settings).receiveResult(request, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        String refused = "Old cnArcher config detected. Please update cnArcher and then generate configuration to import.";
        // The import runs asynchronously, so this polls up to 200 x 20 ms (about 4 s) until the
        // latest dialog shows the refusal message. String.valueOf turns a missing message into
        // "null" so the comparison does not throw.
        for (int i = 0; i < 200 && !refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(refused, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
