package com.WelleLia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (not a test: it asserts nothing). Robolectric is the Android host: it starts the
 * stand-in server, points msut.base and melorce.base at it, launches MainActivity, opens each
 * screen from its button and prints the visible texts of each.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + TestServer.start());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("MainActivity", main);
        int[] buttons = {R.id.btnDslTool, R.id.btnFileManager, R.id.btnTutorialCenter, R.id.btnResourceCenter};
        for (int id : buttons) {
            main.findViewById(id).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            show(screen.getSimpleName(), activity);
        }
    }

    private static void show(String name, Activity activity) {
        System.out.println("== " + name);
        for (String t : TestServer.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + t.replace("\n", " | "));
        }
    }
}
