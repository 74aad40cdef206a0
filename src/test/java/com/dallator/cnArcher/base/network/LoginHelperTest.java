/*
 * Starts a local HTTPS CloudServer, makes the JVM trust its certificate, and stores server type
 * "2" with the server's URL in PrefManager. The test then drives LoginHelper.login and
 * GenericCnMaestroAPIHelper.validateOnboardingKey against it. Both report through callbacks, so
 * login and validate put the outcome into a one-slot array, and await runs the main looper until
 * the slot is filled. The server is stopped in finally, whatever the assertions do.
 */
package com.dallator.cnArcher.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.utils.CNMaestroUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.cloud.CloudServer;

/** On-premises login and onboarding-key check against the cloud stand-in, through LoginHelper. */
@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

    @Test
    public void onPremisesLoginThenOnboardingKey() throws Exception {
        File dir = new File("target/standin-test");
        // Deleting the data file first gives the server a fresh state on every run.
        new File(dir, "cloud-data.json").delete();
        // Port 0 lets the server pick a free port, which is read back with server.port() to build
        // the URL.
        CloudServer server = CloudServer.start(new File(dir, "cloud-data.json"), dir, 0);
        // These are JVM-wide properties, so any HTTPS client created afterwards trusts the
        // server's certificate.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", CloudServer.STORE_PASS);
        try {
            String url = "https://127.0.0.1:" + server.port() + "/";
            PrefManager prefs = PrefManager.getInstance();
            prefs.putString("keyServerType", "2");
            prefs.putString("onPremisesURL", url);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            Object[] refused = login(activity, url, "wrong");
            // A wrong password arrives through error() with code 401 and the server's message.
            assertEquals(401, refused[1]);
            assertEquals("Invalid username or password", refused[0]);

            Object[] done = login(activity, url, "admin");
            assertEquals("admin", ((User) done[0]).getUsername());
            assertEquals(url + "0/cn-srv/", prefs.getString("cloudLastSelectedUrl"));
            assertEquals("2.4.1-r9", prefs.getString("on_premises_server_version"));

            // validate returns null on success, so a known key gives null and an unknown key gives
            // RESULT_CAMBIUM_ID_DOESNT_EXIST.
            assertNull(validate("ONPREM-KEY-1"));
            assertEquals(GenericCnMaestroAPIHelper.RESULT_CAMBIUM_ID_DOESNT_EXIST, validate("NOT-A-KEY"));
        } finally {
            server.stop();
        }
    }

    /** {user} on success, {message, code} on error. */
    private static Object[] login(Activity activity, String url, String password) throws InterruptedException {
        // The anonymous callbacks can only assign into an effectively final variable, so the
        // result goes into slot 0 of this array.
        Object[][] result = new Object[1][];
        new LoginHelper(activity, CNMaestroUtils.getRetrofitConfig(url)).login("admin", password, true, new LoginHelper.Result() {
            @Override public void success(User user) { result[0] = new Object[]{user}; }
            @Override public void error(String msg, int errorCode, Object errorDetails) { result[0] = new Object[]{msg, errorCode}; }
            @Override public void publishWarning(String msg) { }
        }, true);
        await(result);
        return result[0];
    }

    /** null when the key is valid, else the error type. */
    private static Object validate(String key) throws InterruptedException {
        Object[][] result = new Object[1][];
        new GenericCnMaestroAPIHelper().validateOnboardingKey(new GenericCnMaestroAPIHelper.Result() {
            @Override public void success() { result[0] = new Object[]{null}; }
            @Override public void error(String errorMessage, int errorType, Object error) { result[0] = new Object[]{errorType}; }
        }, key);
        await(result);
        return result[0][0];
    }

    private static void await(Object[][] result) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper plus 20 ms of sleep, about 20 seconds.
        // Idling lets callbacks posted to the main thread run, and the loop stops once a callback
        // has filled the slot.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
