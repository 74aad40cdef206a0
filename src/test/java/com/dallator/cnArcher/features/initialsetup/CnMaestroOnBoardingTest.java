/*
 * Walks each of the setup slide's two server choices through its onboarding screen against a local
 * CloudServer. Each test picks the option on SlideScreen, takes the recorded next intent and
 * builds that screen. It then validates a login, validates an onboarding key and saves, checking
 * the stored preferences and the start of DeviceSelectionScreen. await polls the main looper
 * between steps because the results arrive later.
 */
package com.dallator.cnArcher.features.initialsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;

/**
 * The setup slide's cnMaestro choices, cloud and on-premises: validate a user (with the Pro sync), then an onboarding
 * key, against the cloud stand-in; save. The cloud's host names reach the stand-in on 443 through the tests' hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public class CnMaestroOnBoardingTest {

    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        // Deleting cloud-data.json first keeps data saved by an earlier test from being loaded.
        File dir = new File("target/standin-test");
        new File(dir, "cloud-data.json").delete();
        // Port 0 takes a free port for server.port(), and 443 is also opened for the cloud
        // screen's host names.
        server = CloudServer.start(new File(dir, "cloud-data.json"), dir, 0, 443);
        // The JVM trust store points at the server's certificate so the app's HTTPS calls succeed.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void onPremisesUserAndKeyValidatedThenSaved() throws Exception {
        // Choosing the option and pressing Next only records the next activity, which the test
        // then builds itself.
        SlideScreen slide = Robolectric.buildActivity(SlideScreen.class).setup().get();
        slide.findViewById(R.id.rbOnPremises).performClick();
        slide.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(slide).getNextStartedActivity();
        assertEquals(OnPremisesOnBoardingActivity.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(OnPremisesOnBoardingActivity.class, next).setup().get();
        type(screen, R.id.etCnMaestroUrl, "127.0.0.1:" + server.port());
        type(screen, R.id.etLogin, "admin");
        type(screen, R.id.etPassword, "admin");
        // Opens the advanced section before toggling switchPro.
        screen.findViewById(R.id.lbAdvanced).performClick();
        screen.findViewById(R.id.switchPro).performClick();
        screen.findViewById(R.id.btnValidate).performClick();
        View validated = screen.findViewById(R.id.txtValidated);
        // await does not fail when time runs out, so the assert that follows does the check.
        await(() -> validated.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, validated.getVisibility());

        EditText key = screen.findViewById(R.id.etOnBoardingKey);
        // An unknown key counts as refused once the field has been cleared, which is what await
        // waits for.
        key.setText("NOT-A-KEY");
        screen.findViewById(R.id.btnValidateOnboardingKey).performClick();
        await(() -> key.length() == 0);
        assertEquals("an unknown key is refused and cleared", 0, key.length());

        key.setText("ONPREM-KEY-1");
        screen.findViewById(R.id.btnValidateOnboardingKey).performClick();
        // For a known key, a toast is the only sign of success.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Onboarding key validated successfully", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(DeviceSelectionScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        PrefManager prefs = PrefManager.getInstance();
        assertEquals("https://127.0.0.1:" + server.port(), prefs.getString("onPremisesURL"));
        assertEquals("admin", prefs.getString("onPremisesUserID"));
        assertEquals("ONPREM-KEY-1", prefs.getString("onPremisesOnboardingKey"));
    }

    @Test
    public void cloudUserAndKeyValidatedThenSaved() throws Exception {
        SlideScreen slide = Robolectric.buildActivity(SlideScreen.class).setup().get();
        slide.findViewById(R.id.rbCloud).performClick();
        slide.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(slide).getNextStartedActivity();
        assertEquals(CloudOnBoardingActivity.class.getName(), next.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(CloudOnBoardingActivity.class, next).setup().get();
        type(screen, R.id.etCloudLogin, "tech@example.com");
        type(screen, R.id.etCloudPassword, "tech");
        screen.findViewById(R.id.switchPro).performClick();
        screen.findViewById(R.id.btnCloudValidate).performClick();
        PrefManager prefs = PrefManager.getInstance();
        // Cloud validation with Pro switched on is complete once syncTimestamp becomes positive.
        await(() -> prefs.getLong("syncTimestamp") > 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtCloudValidated).getVisibility());
        EditText cambiumId = screen.findViewById(R.id.etCambiumId);
        // The id field is filled from the server's reply, not typed by the test.
        assertEquals("ACME-WISP", cambiumId.getText().toString());
        assertTrue(prefs.getLong("syncTimestamp") > 0);

        type(screen, R.id.etOnBordingKey, "ACME-ONBOARD-1");
        screen.findViewById(R.id.btnValidateOnboardingKey).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Onboarding key validated successfully", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(DeviceSelectionScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("tech@example.com", prefs.getString("UserID"));
        // Whatever the screen shows in the id field is what gets saved.
        assertEquals(cambiumId.getText().toString(), prefs.getString("cambiumID"));
        assertEquals("ACME-ONBOARD-1", prefs.getString("cnMaestroOnboardingKey"));
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Up to 500 rounds of idling the looper and sleeping 20 ms, so at least 10 s. It returns
     * quietly on timeout, which is why each caller asserts afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
