/*
 * Checks that each of MainActivity's four buttons starts its matching activity, and that each
 * started screen builds from that intent and has a back button.
 */
package com.WelleLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // TestServer.start points the msut.base and melorce.base system properties at the local
        // server before any screen is built.
        TestServer.start();
    }

    @Test
    public void eachButtonOpensItsScreenWhichInflates() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and screens are parallel arrays: index i pairs a button with the activity it
        // must start.
        int[] buttons = {R.id.btnDslTool, R.id.btnFileManager, R.id.btnTutorialCenter, R.id.btnResourceCenter};
        Class<?>[] screens = {DslToolActivity.class, FileManagerActivity.class,
                TutorialCenterActivity.class, ResourceCenterActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building the screen from the captured intent runs its full setup, so a layout that
            // fails to inflate fails here, and finding btnBack confirms the layout loaded.
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            assertNotNull(screen.findViewById(R.id.btnBack));
        }
    }
}
