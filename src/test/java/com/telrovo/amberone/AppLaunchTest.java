/*
 * Checks that the application object Robolectric creates at launch is this package's Application
 * class.
 */
package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    @Test
    public void launchUsesTheAppsApplicationClass() {
        assertEquals(Application.class, RuntimeEnvironment.getApplication().getClass());
    }
}
