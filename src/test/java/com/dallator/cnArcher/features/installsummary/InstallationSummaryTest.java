/*
 * Uses the Stand helpers to run a PMP install up to the installer notes screen. It then follows
 * notes, the installation summary, a camera photo, a share e-mail, the detailed summary, Done to
 * Home and a later notes edit, checking the tables after each step. The second test stores PPPoE
 * and PSK settings against the same summary before the notes screen opens. It then reads the first
 * shared file and checks that the username is there but the password and key are not. addMailApp
 * registers a resolvable mail app before each Share click, and @After stops the radio that Stand
 * started.
 */
package com.dallator.cnArcher.features.installsummary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.Stand;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.features.notes.EditNotesScreen;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.model.PSKConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing a manual PMP install without a cloud server: installer notes, the installation summary (a photo, share, detailed view), Done to Home, notes edited later; the shared JSON file keeps secrets out. */
@RunWith(RobolectricTestRunner.class)
public class InstallationSummaryTest {

    @After
    public void stopRadio() throws Exception {
        Stand.stop();
    }

    @Test
    public void notesAndSummaryStoredThenHome() throws Exception {
        Stand.radio("PMP");
        Intent notesIntent = Stand.linkTested("Smith roof");
        InstallerNotesScreen notes = Robolectric.buildActivity(InstallerNotesScreen.class, notesIntent).setup().get();
        // The notes are typed with surrounding spaces; the stored value checked below has them
        // trimmed.
        Stand.type(notes, R.id.etNotes, " Mounted on the chimney ");
        Stand.click(notes, com.dallator.cnMaestro.installer.R.id.btnNext);
        InstallationSummary summary = Stand.next(notes, InstallationSummary.class);
        Map<String, String> rows = new LinkedHashMap<>();
        // Rows are keyed by their label so single fields can be looked up. A duplicate key keeps
        // the last value.
        for (SummeryModel row : summary.getStatusData()) {
            rows.put(row.getKey(), row.getValue());
        }
        assertEquals("Smith roof", rows.get("Device Name"));
        assertEquals("DHCP", rows.get("IP Configured"));
        assertEquals(summary.getString(R.string.none), rows.get("Security"));

        // The summary's database id comes from the parcelable in the notes intent, and the stored
        // row is then reloaded from the table.
        InstallSummary stored = new InstallSummaryTable().get(((InstallSummary) notesIntent.getParcelableExtra("InstallSummary")).getDbID());
        assertTrue(stored.isCompleted());
        assertEquals("Mounted on the chimney", stored.getInstallerNotes());
        // A manual install gets a work order of its own, which takes the link test results.
        assertEquals("MANUAL", new WorkOrderTable().get(stored.getWorkOrderID()).getMode());
        assertEquals(1, new LinkTestResultTable().query(stored.getWorkOrderID(), "TestTime desc ").getCount());

        // A photo: the first slot opens the camera, which writes the picture where it is asked to.
        Stand.click(summary, R.id.image1);
        Intent camera = shadowOf(summary).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent's EXTRA_OUTPUT names the file the app expects. A real 8 x 8 PNG is
        // written there before the result is delivered.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(summary).receiveResult(camera, Activity.RESULT_OK, null);
        // After RESULT_OK, a file named without "_temp" must exist: for example, a_temp.jpg leads
        // to a.jpg in the same folder.
        assertTrue(new File(shot.getParent(), shot.getName().replace("_temp", "")).exists());

        // Share: an e-mail with the summary text, the photo and the summary's JSON and HTML files, when a mail app is there.
        addMailApp(summary);
        // Empties the started-activity queue so the wait after Share sees only the share intent.
        while (shadowOf(summary).getNextStartedActivity() != null) {
            // the camera, already handled above
        }
        Stand.click(summary, R.id.tvShare);
        // Share finishes later, so the test waits for a started activity instead of reading the
        // queue at once.
        Stand.waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null, 30);
        Intent email = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Smith roof"));
        assertEquals(3, email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        Stand.click(summary, R.id.tvDetailedSummary);
        DetailedSummary detailed = Stand.next(summary, DetailedSummary.class);
        assertTrue(rows(detailed).contains("Mounted on the chimney"));

        Stand.click(summary, com.dallator.cnMaestro.installer.R.id.btnNext);
        Intent home = Stand.started(summary, HomeActivity.class);
        // Done on the summary opens Home with EXTRA_RESET_WIFI set to true.
        assertTrue(home.getBooleanExtra("EXTRA_RESET_WIFI", false));

        // Later, the summary of the finished work order (as its history row opens it): edit the notes.
        DetailedSummary past = Robolectric.buildActivity(DetailedSummary.class,
                new Intent().putExtra("WorkOrderID", stored.getWorkOrderID())).setup().get();
        // The list is laid out first so its rows exist. findViewById then returns the first edit
        // icon in the tree.
        RecyclerView list = past.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        list.findViewById(R.id.imgEdit).performClick();
        Intent editIntent = shadowOf(past).getNextStartedActivityForResult().intent;
        EditNotesScreen edit = Robolectric.buildActivity(EditNotesScreen.class, editIntent).setup().get();
        Stand.type(edit, R.id.etNotes, "Moved to the gable end");
        Stand.click(edit, com.dallator.cnMaestro.installer.R.id.btnSave);
        // The edit screen's result code and intent are handed to the summary by hand, because the
        // two activities were built separately.
        shadowOf(past).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(rows(past).contains("Moved to the gable end"));
        // The edited notes are checked both on screen and in the stored summary row.
        assertEquals("Moved to the gable end", new InstallSummaryTable().get(stored.getDbID()).getInstallerNotes());
    }

    @Test
    public void sharedJsonFileLeavesOutThePppoePasswordAndTheKey() throws Exception {
        Stand.radio("PMP");
        Intent notesIntent = Stand.linkTested("Smith roof");
        // The parcelable is changed and put back into the intent before the notes screen starts,
        // so that screen sees PPPoE and security "1".
        InstallSummary install = notesIntent.getParcelableExtra("InstallSummary");
        install.setIpSetting("PPPoE");
        install.setSecurity("1");
        PPPoEConfig pppoe = new PPPoEConfig();
        pppoe.setSummaryId(install.getDbID());
        pppoe.setAccessConcentrator("Tower AC");
        pppoe.setServiceName("internet");
        pppoe.setAuthType("chap/pap");
        pppoe.setUsername("smith");
        pppoe.setPassword("pppoe secret");
        // The PPPoE settings and the key are stored against the summary's database id, the same id
        // the summary screen loads.
        new InstallSummaryPPPoEConfigTable().insert(pppoe);
        PSKConfig psk = new PSKConfig();
        psk.setForType("INSTALL_SUMMARY");
        psk.setForId(install.getDbID());
        psk.setPskType(1);
        psk.setKey("00112233445566778899aabbccddeeff");
        new PSKTable().insert(psk);
        InstallerNotesScreen notes = Robolectric.buildActivity(InstallerNotesScreen.class,
                notesIntent.putExtra("InstallSummary", install)).setup().get();
        Stand.click(notes, com.dallator.cnMaestro.installer.R.id.btnNext);
        InstallationSummary summary = Stand.next(notes, InstallationSummary.class);
        addMailApp(summary);
        Stand.click(summary, R.id.tvShare);
        Stand.waitFor(() -> shadowOf(summary).peekNextStartedActivity() != null, 30);
        // The first stream is the JSON file; its URI path is read straight from disk.
        Uri json = (Uri) shadowOf(summary).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        String shared = new String(Files.readAllBytes(new File(json.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(shared, shared.contains("smith"));
        // The whole file is the failure message, so a leak shows what was written.
        assertFalse(shared, shared.contains("pppoe secret") || shared.contains("00112233445566778899aabbccddeeff"));
    }

    private static void addMailApp(Activity activity) {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Compose";
        // The resolve info is tied to an ACTION_SEND_MULTIPLE intent typed text/plain.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), mail);
    }

    /** The texts of the detailed summary's rows. */
    private static String rows(DetailedSummary detailed) {
        RecyclerView list = detailed.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        StringBuilder text = new StringBuilder();
        collect(list, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Walks the tree depth-first and appends each TextView's text on its own line, so
        // contains() can match any row.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
