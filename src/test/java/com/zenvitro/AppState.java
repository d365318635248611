package com.zenvitro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Gives each test the state a freshly started app process has: Robolectric keeps the app's static
 * fields from one test to the next.
 */
final class AppState {
    /** Passes Utils.validateID. */
    static final String TRACKER_ID = "1070000000";

    static ConfigData freshConfig() throws Exception {
        Field instance = ConfigData.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        ZenviTroClient.bSettingsValid = true;
        ZenviTroClient.invalidSettingMesg = "";
        Utils.isServiceInvokedByAutoStartReceiver = false;
        TrackingService.versionName = null;
        ConfigData configData = ConfigData.getInstance(
                RuntimeEnvironment.getApplication().getSharedPreferences(ATConstants.ATPREF, Context.MODE_PRIVATE));
        configData.load();
        return configData;
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
