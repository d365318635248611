package com.zenvitro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoStartReceiverTest {
    private Intent boot(boolean autoStart) throws Exception {
        ConfigData configData = AppState.freshConfig();
        configData.isAutoStart = autoStart;
        configData.save();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppState.idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTrackingOnlyWithAutoStartOn() throws Exception {
        assertNull(boot(false));
        assertFalse(Utils.isServiceInvokedByAutoStartReceiver);
        assertEquals(TrackingService.class.getName(), boot(true).getComponent().getClassName());
        assertTrue(Utils.isServiceInvokedByAutoStartReceiver);
    }
}
