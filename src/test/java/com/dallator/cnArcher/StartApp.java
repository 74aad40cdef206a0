/*
 * Builds each screen's activity through its full lifecycle, lets the main looper run, records the
 * texts and image, optionally clicks one view, then follows the next intent the activity started.
 * Permission requests are granted in place and looped over, and implicit intents are resolved to
 * an activity of the app or end the walk. Screens share only the output folder and the clicks
 * array, indexed by screen number.
 */
package com.dallator.cnArcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the launcher activity, then each activity the app starts, printing
 * each screen (activity and visible texts) and saving it as target/screens/NN-Activity.png.
 * Run: mvn -B -q test -Dtest=StartApp [-Dclicks=idName,idName,...] (one view id clicked per screen, in order).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // With an empty property there are no clicks. "btnNext,btnSave" clicks btnNext on screen 0
        // and btnSave on screen 1, and later screens get no click.
        String[] clicks = System.getProperty("clicks", "").isEmpty() ? new String[0] : System.getProperty("clicks").split(",");
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Stops when no intent follows or after 30 screens, so a loop between two screens still
        // ends.
        for (int screen = 0; next != null && screen < 30; screen++) {
            // asSubclass throws if the started class is not an Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + screen + " " + type.getSimpleName() + ": " + String.join(" | ", texts(root, new ArrayList<>())));
            // Screen 3 of HomeActivity becomes 03-HomeActivity.png.
            save(root, new File(dir, String.format("%02d-%s.png", screen, type.getSimpleName())));
            if (screen < clicks.length) {
                // getIdentifier returns 0 for an unknown name, and a null target is reported
                // instead of clicked.
                int id = activity.getResources().getIdentifier(clicks[screen], "id", activity.getPackageName());
                View target = id == 0 ? null : activity.findViewById(id);
                if (target == null) {
                    System.out.println("   no view '" + clicks[screen] + "' to click");
                } else {
                    target.performClick();
                    settle();
                }
            }
            // Reading the intent removes it, so the loop below sees the one after each permission
            // request.
            next = shadowOf(activity).getNextStartedActivity();
            while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                // The user grants what the app asks for.
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                // A new int array holds zeros, and 0 is PERMISSION_GRANTED, so every permission
                // reads as granted.
                int[] granted = new int[asked.requestedPermissions.length];
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                settle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // An intent with only an action is matched to an activity of the app. With no match it
            // leads outside, and the walk ends.
            if (next != null && next.getComponent() == null) {
                next.setComponent(next.resolveActivity(activity.getPackageManager()));
                if (next.getComponent() == null) {
                    System.out.println("== leaves the app: " + next);
                    next = null;
                }
            }
        }
    }

    private static void settle() throws InterruptedException {
        // 20 rounds of 250 ms looper time plus 50 ms real sleep advance the main looper 5 seconds
        // and give background threads about 1 second.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static List<String> texts(View view, List<String> out) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines are flattened so each screen prints on one line. An EditText counts too,
            // since it is a TextView.
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void save(View root, File file) throws Exception {
        // A view that was never laid out has zero size and cannot back a bitmap, so no file is
        // written.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
