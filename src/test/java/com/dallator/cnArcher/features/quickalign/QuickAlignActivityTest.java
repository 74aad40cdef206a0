/*
 * Drives quick align end to end under Robolectric against a Radio started per test for one device
 * family (PMP, ePMP, cnRanger or PTP), opening each screen by hand from the intent the previous
 * one started. Every screen opened through open() is kept in a static list, so the @After method
 * can end them in reverse order, then stop the Radio and clear preferences. await polls a
 * condition while draining the main looper, and next skips started intents that have no component.
 * quickAlign and apEvaluation chain these helpers to reach the first screen after Next for each
 * family.
 */
package com.dallator.cnArcher.features.quickalign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.activities.HomeActivity;
import com.dallator.cnArcher.activities.SMLinkTest;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.InstallSummaryTable;
import com.dallator.cnArcher.features.installsummary.DetailedSummary;
import com.dallator.cnArcher.features.installsummary.InstallSummary;
import com.dallator.cnArcher.features.alignment.AlignmentActivity;
import com.dallator.cnArcher.features.notes.InstallerNotesScreen;
import com.dallator.cnArcher.features.scan.ScanAPePMP;
import com.dallator.cnArcher.features.scan.ScanPMPAPScreen;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.RangerHttpHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.radio.Radio;

/** Quick align from Home's drawer on the stand-in SM. */
@RunWith(RobolectricTestRunner.class)
public class QuickAlignActivityTest {

    /** The AP the stand-in PMP SM is registered to (registeredToAp, first row of its evaluation table). */
    private static final String SM_AP = "0A:00:3E:B1:32:31";
    /**
     * Set only by quickAlign; tests that never call it leave it null, which stopRadio checks
     * before stopping.
     */
    private Radio radio;

    @After
    public void stopRadio() {
        // Screens are ended first, while the Radio is still running, and preferences are cleared
        // last, so the address, terms flag and quick-align mode of one test do not reach the next.
        closeAll();
        if (radio != null) radio.stop();
        PrefManager.getInstance().clearPreferences();
    }

    /**
     * Controllers of every screen opened through open(), in opening order; being static it
     * outlives the test instance and is emptied only by closeAll.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Builds and shows the screen; closeAll() ends it, so its polling stops before the next test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity has its views and has begun its work.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    public static void closeAll() {
        // Walks backwards so the most recently opened screen is ended first.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try {
                OPENED.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
                // finished screens may refuse a second stop
            }
        }
        // Cleared so a later closeAll does not try to end these controllers again.
        OPENED.clear();
    }

    /**
     * Polls at most 600 times with a 50 ms sleep each, about 30 seconds, running queued
     * main-thread work between checks so posted callbacks can land; fails the test if the
     * condition never held.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        boolean reached = false;
        // The assignment inside the loop condition keeps the last result, so reached is true only
        // if the final check passed; if done holds at once, no idle or sleep happens at all.
        for (int i = 0; i < 600 && !(reached = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(reached);
    }

    /** The drawer's item at the position. */
    static View drawerItem(Activity activity, int position) {
        RecyclerView items = activity.findViewById(R.id.left_drawer);
        // Measuring and laying out in a fixed 600 by 3000 box makes the RecyclerView bind its
        // rows, since nothing else lays it out here; getChildAt then indexes the laid-out
        // children, which match adapter positions only while the list is unscrolled.
        items.measure(0, 0);
        items.layout(0, 0, 600, 3000);
        return items.getChildAt(position);
    }

    /** Taps the drawer item at the position. */
    static void drawer(Activity activity, int position) {
        drawerItem(activity, position).performClick();
        // Runs what the click posted, such as the start of the next screen, before the caller
        // reads the started-activity queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started with a component (permission requests aside). */
    public static Intent next(Activity activity) {
        Intent intent;
        // Each call consumes intents from the queue Robolectric records, so a started intent is
        // returned once; componentless ones are discarded on the way and null means the queue is
        // empty.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Home on the stand-in SM of the family, then the drawer's quick align, waiting until the SM is detected. */
    QuickAlignActivity quickAlign(String family) throws Exception {
        // Each call starts a fresh Radio in its own temporary directory; the preferences below are
        // written before HomeActivity is built so they are in place during its setup.
        radio = Radio.start(family, Files.createTempDirectory("radio"));
        PrefManager.getInstance().putString("UserConfiguredIP", Radio.LOCALHOST);
        PrefManager.getInstance().putBoolean("IS_TNC_ACCEPTED", true);
        // The app's cnRanger client fixes its address when built.
        RangerHttpHelper.Companion.getInstance().resetInstance();
        HomeActivity home = open(HomeActivity.class, null);
        // Drawer position 2 is the quick-align entry on Home;
        // drawerLeavesQuickAlignModeForHomeAndDropsTheSummary checks its title.
        drawer(home, 2);
        Intent intent = next(home);
        assertEquals(QuickAlignActivity.class.getName(), intent.getComponent().getClassName());
        QuickAlignActivity quickAlign = open(QuickAlignActivity.class, intent);
        // btnNext lives in the installer module's resources, hence the other R class here and in
        // the tests below.
        View next = quickAlign.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        await(next::isEnabled);
        return quickAlign;
    }

    /** Waits for the next activity started with a component (permission requests aside). */
    public static Intent awaitNext(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda hand the intent out, since captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        // next consumes the intent, so it is stored in started as soon as it is seen rather than
        // looked up again.
        await(() -> (started[0] = next(activity)) != null);
        return started[0];
    }

    /** Quick align on the PMP stand-in: Next reads the SM's AP evaluation table and opens the AP evaluation. */
    private Intent apEvaluation() throws Exception {
        QuickAlignActivity quickAlign = quickAlign("PMP");
        quickAlign.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        // One evaluation screen opens per row of the table: the one for the AP the SM is registered to is kept.
        Intent scan = awaitNext(quickAlign);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent other; (other = next(quickAlign)) != null; ) {
                if (SM_AP.equals(((APScanResultModel) other.getParcelableExtra("AP")).getApMacAddress())) scan = other;
            }
        }
        // Also checks that the kept intent is the PMP AP evaluation and not some other start.
        assertEquals(ScanPMPAPScreen.class.getName(), scan.getComponent().getClassName());
        return scan;
    }

    @Test
    public void pmpQuickAlignOpensTheApEvaluationWithTheSmsAp() throws Exception {
        Intent scan = apEvaluation();
        // The quick-align flag is still set when the evaluation opens; stopRadio clears it after
        // the test.
        assertTrue(PrefManager.getInstance().getBoolean("isQuickAlignMode"));
        APScanResultModel ap = scan.getParcelableExtra("AP");
        assertEquals(SM_AP, ap.getApMacAddress());
        // 36 is the colour code of the SM_AP row, the first of the three codes 36, 40 and 42 that
        // RegisterSMToAPTest sees.
        assertEquals(36, ap.getColorCode());
    }

    @Test
    public void pmpQuickAlignOpensOneApEvaluationForAllTheRows() throws Exception {
        QuickAlignActivity quickAlign = quickAlign("PMP");
        quickAlign.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        // Consumes the one evaluation start expected.
        awaitNext(quickAlign);
        // Gives the other rows about two seconds (40 × 50 ms) to start screens of their own; the
        // queue must still be empty afterwards.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The stand-in's table has three rows; the screens of the others would stack up.
        assertNull(next(quickAlign));
    }

    @Test
    public void skipGoesToAlignmentThenLinkTestNotesSummaryAndDoneStartsAgain() throws Exception {
        // apEvaluation leaves the quick-align flag and its summary in place, so this evaluation
        // opens in quick-align mode.
        ScanPMPAPScreen scan = open(ScanPMPAPScreen.class, apEvaluation());
        Intent[] alignment = new Intent[1];
        // Skip is clicked again on every poll until a start shows up, so an early click that
        // started nothing is retried.
        await(() -> {
            scan.findViewById(com.dallator.cnMaestro.installer.R.id.btnSkip).performClick();
            return (alignment[0] = next(scan)) != null;
        });
        assertEquals(AlignmentActivity.class.getName(), alignment[0].getComponent().getClassName());
        assertEquals(SM_AP, ((APScanResultModel) alignment[0].getParcelableExtra("AP")).getApMacAddress());
    
        // Alignment, link test, installer notes, the quick-align summary; Done starts a new quick align.
        AlignmentActivity align = open(AlignmentActivity.class, alignment[0]);
        // The test waits for the screen to enable the button before clicking it, and does the same
        // on the link test screen.
        View run = align.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        await(run::isEnabled);
        run.performClick();
        Intent linkTestIntent = awaitNext(align);
        assertEquals(SMLinkTest.class.getName(), linkTestIntent.getComponent().getClassName());
        SMLinkTest linkTest = open(SMLinkTest.class, linkTestIntent);
        View done = linkTest.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext);
        await(done::isEnabled);
        done.performClick();
        Intent notesIntent = awaitNext(linkTest);
        assertEquals(InstallerNotesScreen.class.getName(), notesIntent.getComponent().getClassName());
        InstallerNotesScreen notes = open(InstallerNotesScreen.class, notesIntent);
        ((EditText) notes.findViewById(R.id.etNotes)).setText("Mast on the north gable");
        // The notes typed above are read back from the stored summary below.
        notes.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        Intent summaryIntent = awaitNext(notes);
        assertEquals(QuickAlignSummaryActivity.class.getName(), summaryIntent.getComponent().getClassName());
        QuickAlignSummaryActivity summary = open(QuickAlignSummaryActivity.class, summaryIntent);
        // The summary is loaded from InstallSummaryTable by the database id carried in the
        // intent's extra, so the checks see what was persisted, not the parcelled copy.
        InstallSummary stored = new InstallSummaryTable().get(
                ((InstallSummary) summaryIntent.getParcelableExtra("InstallSummary")).getDbID());
        assertEquals("Mast on the north gable", stored.getInstallerNotes());
        // Compared with a zero delta, so the stored level must be exactly -52 dBm.
        assertEquals(-52, stored.getCurrentDbm(), 0);
        assertTrue(stored.isCompleted());
        assertTrue(((RecyclerView) summary.findViewById(R.id.rvInstallSummary)).getAdapter().getItemCount() > 0);
        summary.findViewById(R.id.tvDetailedSummary).performClick();
        // Detailed summary is expected to start its screen at once, so next is read with no wait.
        assertEquals(DetailedSummary.class.getName(), next(summary).getComponent().getClassName());
        // Share hands the summary files to a mail app.
        ResolveInfo mail = new ResolveInfo();
        // Registering this ResolveInfo for ACTION_SEND_MULTIPLE with text/plain gives the package
        // manager an app to resolve the share intent to.
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Send";
        shadowOf(summary.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), mail);
        summary.findViewById(R.id.tvShare).performClick();
        Intent[] share = new Intent[1];
        // Reads the raw started queue instead of next and keeps only a send-multiple intent; any
        // other start, such as a chooser, is skipped.
        await(() -> {
            Intent started = shadowOf(summary).getNextStartedActivity();
            if (started != null && Intent.ACTION_SEND_MULTIPLE.equals(started.getAction())) share[0] = started;
            return share[0] != null;
        });
        // EXTRA_STREAM holds the attached file URIs; at least one must be present.
        assertTrue(share[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() > 0);
        summary.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        Intent again = awaitNext(summary);
        assertEquals(QuickAlignActivity.class.getName(), again.getComponent().getClassName());
    }

    /**
     * Reads the title TextView of the laid-out drawer row at the position.
     */
    static String drawerTitle(Activity activity, int position) {
        return ((TextView) drawerItem(activity, position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void drawerLeavesQuickAlignModeForHomeAndDropsTheSummary() throws Exception {
        Intent scanIntent = apEvaluation();
        // The evaluation intent carries the InstallSummary created for this quick align; its id is
        // used to check the row exists before leaving and is deleted after.
        int summaryId = ((InstallSummary) scanIntent.getParcelableExtra("InstallSummary")).getDbID();
        assertTrue(new InstallSummaryTable().get(summaryId) != null);
        ScanPMPAPScreen scan = open(ScanPMPAPScreen.class, scanIntent);
        // In quick-align mode drawer position 2 is titled as the exit entry instead of quick
        // align.
        assertEquals(scan.getString(R.string.exit_quick_align_mode), drawerTitle(scan, 2));

        drawer(scan, 2);
        // No wait is used: the Home start must be queued once drawer has idled the looper.
        Intent home = next(scan);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // false is the default when the extra is absent, so a missing extra also fails.
        assertTrue(home.getBooleanExtra("EXTRA_RESET_WIFI", false));
        assertNull(new InstallSummaryTable().get(summaryId));
        HomeActivity homeAgain = open(HomeActivity.class, home);
        // Opening Home with the returned intent must leave quick-align mode off and give position
        // 2 its quick-align title again.
        assertFalse(PrefManager.getInstance().getBoolean("isQuickAlignMode"));
        assertEquals(homeAgain.getString(R.string.quick_align), drawerTitle(homeAgain, 2));
    }

    @Test
    public void epmpQuickAlignOpensTheApScan() throws Exception {
        QuickAlignActivity epmp = quickAlign("ePMP");
        epmp.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        Intent scan = awaitNext(epmp);
        assertEquals(ScanAPePMP.class.getName(), scan.getComponent().getClassName());
        // BSSID of the AP the ePMP Radio reports.
        assertEquals("00:04:56:b1:32:31", ((APePMPScanModel) scan.getParcelableExtra("AP")).getBSSID());
    }

    @Test
    public void cnRangerQuickAlignGoesStraightToAlignment() throws Exception {
        // The trust store is set before the Radio starts so the cnRanger client's TLS connection
        // can be verified; these are process-wide system properties and stay set for tests that
        // run later.
        System.setProperty("javax.net.ssl.trustStore", new File("target/standin/truststore.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        QuickAlignActivity ranger = quickAlign("cnRanger");
        ranger.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        Intent alignment = awaitNext(ranger);
        assertEquals(AlignmentActivity.class.getName(), alignment.getComponent().getClassName());
        // For cnRanger, Next goes directly to alignment with no AP evaluation between, and the
        // family arrives as the SM_TYPE extra.
        assertEquals(SMType.cnRanger, alignment.getSerializableExtra("SM_TYPE"));
    }

    @Test
    public void ptpQuickAlignGoesStraightToAlignment() throws Exception {
        QuickAlignActivity ptp = quickAlign("PTP");
        ptp.findViewById(com.dallator.cnMaestro.installer.R.id.btnNext).performClick();
        Intent alignment = awaitNext(ptp);
        assertEquals(AlignmentActivity.class.getName(), alignment.getComponent().getClassName());
        // Same path as cnRanger, with PTP as the SM type.
        assertEquals(SMType.PTP, alignment.getSerializableExtra("SM_TYPE"));
    }
}
