/*
 * Follows the chain of screens from the launch intent and prints the class of each one. It builds
 * at most ten activities, each through a full setup. It then prints the visible texts of the last
 * activity reached. Started intents without a component are skipped, so only the app's own screens
 * are followed.
 */
package com.tormetia.nsmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric (not a test: surefire's default names leave it out).
 * Starts the manifest's launcher activity, follows each activity it opens, and prints the screen
 * that shows with its visible texts. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // The loop ends when a screen starts nothing or after ten screens, so a redirect loop
        // cannot run forever. activity stays the last one opened.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
            // Runs posted main-looper work, so activities started from posted callbacks are
            // recorded before the next started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("opened: " + activity.getClass().getSimpleName());
            do { // the app's own screens only, not the system's permission dialog
                intent = shadowOf(activity).getNextStartedActivity();
            } while (intent != null && intent.getComponent() == null);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        // An explicit intent names the class. Otherwise the package manager resolves the intent to
        // a manifest activity.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so the test fails with the cause attached.
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, so empty input fields print their hint instead.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
