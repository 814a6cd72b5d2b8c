/*
 * Checks that a service started with an empty app id does not run, even after onStart.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Test
    public void emptyAppIdLeavesServiceNotRunning() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.setAppContext(activity.getApplication());
        // Only the app id is empty; the delegate and secret are the ones Game uses.
        MRGService.service(activity, Game.DELEGATE, "", Game.SECRET, null);
        MRGService.instance().onStart(activity);
        assertFalse(MRGService.getIsRunService());
    }
}
