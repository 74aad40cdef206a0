/*
 * Opens a file with the app the way a file manager does. open writes the text to the cache
 * directory, resolves an ACTION_VIEW intent for it to SplashActivity and builds that activity. The
 * tests then follow the recorded screens, which depend on the file's type field and on whether the
 * terms were accepted. A work order goes through the terms if needed to WorkOrdersActivity and a
 * prefilled NewWorkOrderActivity, a configuration goes to CnArcherSettings, and any other type
 * ends in a refusal toast. next and await poll the main looper because the splash screen acts
 * asynchronously.
 */
package com.dallator.cnArcher.features.initialsetup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.legal.LegalContentActivity;
import com.dallator.cnArcher.features.settings.CnArcherSettings;
import com.dallator.cnArcher.features.workorder.NewWorkOrderActivity;
import com.dallator.cnArcher.features.workorder.WorkOrdersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** A file opened with the app (VIEW on the splash screen): work order, configuration, or refused. */
@RunWith(RobolectricTestRunner.class)
public class ImportFileTest {

    @Test
    public void workOrderFileBeforeTheTermsOpensAPrefilledWorkOrder() throws Exception {
        // With the terms not accepted, the splash screen shows LegalContentActivity first, and
        // accepting there continues to the work order list.
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", false);
        Activity splash = open("{\"type\":\"cnArcherWO\",\"id\":\"WO-77\",\"name\":\"Ada Lovelace\"}");
        Intent terms = next(splash);
        assertEquals(LegalContentActivity.class.getName(), terms.getComponent().getClassName());
        Activity legal = Robolectric.buildActivity(LegalContentActivity.class, terms).setup().get();
        legal.findViewById(R.id.btnAccept).performClick();

        Intent list = next(legal);
        assertEquals(WorkOrdersActivity.class.getName(), list.getComponent().getClassName());
        Activity orders = Robolectric.buildActivity(WorkOrdersActivity.class, list).setup().get();
        // WorkOrdersActivity itself goes on to NewWorkOrderActivity, carrying the file's data.
        Intent create = next(orders);
        assertEquals(NewWorkOrderActivity.class.getName(), create.getComponent().getClassName());
        Activity order = Robolectric.buildActivity(NewWorkOrderActivity.class, create).setup().get();
        // The file's id fills etCustomerId and its name fills etCustomerName.
        assertEquals("WO-77", ((TextView) order.findViewById(R.id.etCustomerId)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) order.findViewById(R.id.etCustomerName)).getText().toString());
    }

    @Test
    public void workOrderFileLongerThanOneReadKeepsAccentedName() throws Exception {
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        // A long address puts the name's "ü" across the file's first 1024 bytes.
        String head = "{\"type\":\"cnArcherWO\",\"id\":\"WO-78\",\"address\":\"";
        String tail = "\",\"name\":\"J";
        // Worked example: the padding is 1023 minus the lengths of head and tail, so the ASCII
        // text through "J" takes bytes 0 to 1022. The two-byte "ü" then takes bytes 1023 and 1024,
        // so a 1024-byte first read ends halfway through it.
        Activity splash = open(head + "x".repeat(1023 - head.length() - tail.length()) + tail + "ürgen Weiß\"}");
        Activity orders = Robolectric.buildActivity(WorkOrdersActivity.class, next(splash)).setup().get();
        Activity order = Robolectric.buildActivity(NewWorkOrderActivity.class, next(orders)).setup().get();
        // The whole name is compared, so both of its non-ASCII characters must come through
        // intact.
        assertEquals("Jürgen Weiß", ((TextView) order.findViewById(R.id.etCustomerName)).getText().toString());
    }

    @Test
    public void configurationFileAfterTheTermsIsImported() throws Exception {
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        // With the terms accepted, a configuration goes straight to CnArcherSettings.
        Activity splash = open("{\"type\":\"cnArcherConf\",\"appVersion\":\"cnArcher 1.6.16\",\"serverType\":\"OnPremises\","
                + "\"serverURL\":\"https://maestro.example/\",\"country\":\"India\"}");
        Intent import_ = next(splash);
        assertEquals(CnArcherSettings.class.getName(), import_.getComponent().getClassName());
        Robolectric.buildActivity(CnArcherSettings.class, import_).setup();
        PrefManager prefs = PrefManager.getInstance();
        // The import finishes after the settings screen is built, so the test waits for keyCountry
        // before checking the stored values.
        await(() -> "2".equals(prefs.getString("keyCountry")));
        assertEquals("2", prefs.getString("keyServerType"));
        assertEquals("https://maestro.example/", prefs.getString("onPremisesURL"));
        assertEquals("2", prefs.getString("keyCountry"));
    }

    @Test
    public void otherFileIsRefused() throws Exception {
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        // A type that is neither a work order nor a configuration.
        Activity splash = open("{\"type\":\"photo\"}");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("cnArcher cannot handle the contents of the file.", ShadowToast.getTextOfLatestToast());
        // After the refusal, no screen has been started.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
    }

    /** Opens the text as a file with the app, as a file manager does. */
    private static Activity open(String content) throws Exception {
        // Uses the same name on every call, so each test overwrites the previous file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "import.cnarcher");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/json");
        // Resolution goes through the app's declared intent filters; the assert checks that the
        // match is SplashActivity.
        view.setComponent(view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        assertEquals(SplashActivity.class.getName(), view.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, view).setup().get();
    }

    /** The next screen started, past the permission requests. */
    private static Intent next(Activity activity) throws InterruptedException {
        // The one-element array lets the lambda keep the intent it took. getNextStartedActivity
        // removes each intent it returns, so starts without a component are skipped and dropped,
        // and null comes back if none arrives in time.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null);
        return next[0];
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the looper and sleeping 20 ms. It returns without failing, so
        // the callers' asserts do the checking.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
