package com.telrovo.amberone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
    @Test
    public void launchConfiguresEveryChannel() {
        AppRunner app = new AppRunner();
        assertEquals(Application.class, RuntimeEnvironment.getApplication().getClass());
        for (String channel : new String[] {"amberone.bs", "amberone.bs.01", "core_operation_channel",
                "amberone.cr", "lw.amberone"}) {
            assertTrue(channel, app.dart.hasMethodCallHandler(channel));
        }
        assertTrue(app.dart.hasStreamHandler(AppRunner.JUMP_PAGE));
        assertTrue(app.dart.hasStreamHandler(AppRunner.LIFE_CYCLE));
    }
}
