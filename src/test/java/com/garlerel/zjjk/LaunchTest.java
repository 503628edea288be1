/*
 * Starts the test backend, asks the package manager which activity answers the app's launcher
 * intent, and checks that it is Act_Login. It then builds that activity through Robolectric and
 * walks its view tree with describe to collect the visible text. That text is printed and must
 * contain the expected login text. The backend is stopped in finally, so it also stops when an
 * assertion fails.
 */
package com.garlerel.zjjk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlerel.zjjk.activity.Act_Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The README's start: the backend stand-in and the app's launcher screen under Robolectric,
 * printing what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Backend backend = TestSupport.startBackend();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            // Throws if no activity answers the launcher intent; if several answer, only the first
            // is checked.
            String launcher = launchers.get(0).activityInfo.name;
            assertEquals(Act_Login.class.getName(), launcher);

            // setClassName points the same launcher intent at the resolved class, so the activity
            // gets the intent a real launch would pass; setup() runs it through create, start and
            // resume.
            Activity screen = Robolectric.buildActivity(Act_Login.class, main.setClassName(
                    RuntimeEnvironment.getApplication(), launcher)).setup().get();
            StringBuilder shown = new StringBuilder();
            describe(screen.getWindow().getDecorView(), shown);
            System.out.println("Launcher screen " + launcher + " shows:\n" + shown);
            assertTrue(shown.toString().contains("登录"));
        } finally {
            backend.stop();
        }
    }

    /**
     * Depth-first and in child order. A view that is not VISIBLE returns before its children are
     * visited, so an invisible container hides its whole subtree.
     */
    private static void describe(View view, StringBuilder shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an empty input still reports its prompt;
            // the hint may be null, hence the null check below.
            CharSequence words = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (words != null && words.length() > 0) {
                shown.append("  ").append(view.getClass().getSimpleName()).append(": ").append(words).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), shown);
            }
        }
    }
}
