/*
 * Finds the launcher activity by asking the package manager, builds it through Robolectric on a
 * new install with every required permission denied, then walks the view tree to print the shown
 * texts. It then draws the decor view into a bitmap. The qualifiers give a 360 by 640 dp xhdpi
 * screen, and native graphics mode makes drawing produce real pixels.
 */
package com.braritor.studmarc.androidsmartcloudstorage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android starts it from the launcher, with the Drive and statistics stand-ins
 * running, prints the texts on the screen and saves it as target/app-start.png. Run it with
 * mvn -q test -Dtest=AppStart (surefire leaves it out of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        // A new install: nothing granted yet.
        shadowOf(app).denyPermissions(ASCSGlobals.getRequiredPermissions());
        // The intent is limited to the app's own package, so get(0) takes its launcher activity;
        // no match would throw.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcherActivity = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Making the intent explicit lets the activity receive the same intent the launcher would
        // give it.
        launcher.setClassName(app.getPackageName(), launcherActivity.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcherActivity.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, and idling the
        // main looper runs what those steps posted.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + activityClass.getSimpleName() + ", title: "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        printTexts(activity.getWindow().getDecorView());

        // The decor view has its size from the layout done in setup; createBitmap throws on a
        // width or height of zero.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/app-start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved as target/app-start.png");
    }

    /**
     * isShown is false when the view or any of its ancestors is hidden, so a hidden group's whole
     * subtree is skipped.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        // Empty texts are left out so that only visible wording is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
