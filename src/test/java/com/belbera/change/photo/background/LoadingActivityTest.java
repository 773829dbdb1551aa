/*
 * Starts the splash screen with a launcher intent and waits in real time for its background delay.
 * One test expects the welcome screen to start and the splash to finish. The other presses back
 * first and expects no activity to be started.
 */
package com.belbera.change.photo.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The splash screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    private static ActivityController<LoadingActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.belbera.change.photo.background",
                        "com.belbera.change.photo.background.LoadingActivity");
        return Robolectric.buildActivity(LoadingActivity.class, launcher).setup();
    }

    private static void waitForTask() throws InterruptedException {
        // The splash waits five times 850 ms on a background thread.
        for (int i = 0; i < 100; i++) {
            // 100 rounds of a 100 ms sleep last about 10 s, well past the 4250 ms delay. The main
            // looper is drained after each round so posted work runs.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void afterTheWaitWelcomeOpensAndSplashFinishes() throws Exception {
        LoadingActivity activity = launch().get();
        // While the wait is still running, the load text shows the app name.
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.load)).getText().toString());
        waitForTask();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringTheWaitOpensNothing() throws Exception {
        LoadingActivity activity = launch().get();
        activity.onBackPressed();
        waitForTask();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
