/*
 * Launches the app as on a fresh install and checks that the launcher's first start is the
 * onboarding screen.
 */
package com.melrevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.melrevel.Activity.OnBoardingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void firstRunUserGoesToOnboarding() {
        Activity launcher = new AppDriver(System.out).launch();
        // The launcher's own shadow records the activity it asked to start.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
