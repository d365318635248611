/*
 * Drives the ZenviTroClient activity under Robolectric. setUp saves a config with the stock
 * tracker ID and an interval of 5 and grants location, so each test takes the normal tracking path
 * unless it changes the saved config first. launch runs the activity through setup(), so any
 * startup dialog is already showing when it returns. Tests then click dialog buttons, views and
 * menu items. They read the outcome from the application shadow's queues of started and stopped
 * activities and services, and from the latest toast and alert dialog.
 */
package com.zenvitro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZenviTroClientTest {
    private Application app;
    private ConfigData configData;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The activity reads the saved config, so fields must be saved here, or in a test before
        // launch, to take effect.
        configData = AppState.freshConfig();
        configData.strTrackerID = AppState.TRACKER_ID;
        configData.interval = 5;
        configData.save();
        AppState.grantLocation();
    }

    private ZenviTroClient launch() {
        return Robolectric.buildActivity(ZenviTroClient.class).setup().get();
    }

    /**
     * Each call removes one intent from the shadow's queue, so two calls in a row return two
     * different starts.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Clicks a button on the given dialog, then lets AppState idle before the caller asserts on
     * what the click caused.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppState.idle();
    }

    @Test
    public void launchShowsMainScreenAndItsButtons() {
        // Changed in memory only; the assert below sees the saved 5 again, showing that launch
        // reloads this object from storage.
        configData.interval = 1;
        ZenviTroClient activity = launch();
        assertEquals(5, configData.interval);
        assertEquals("Locations cached: 0", AppState.text(activity, R.id.labelCache));
        assertNotNull(activity.findViewById(R.id.labelStatus));
        assertNotNull(activity.findViewById(R.id.labelSigLev));
        assertNull(nextStarted());

        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        activity.findViewById(R.id.btnBackground).performClick();
        assertTrue(activity.isFinishing());
        // Going to the background finishes the activity but stops no service.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void passwordGateOpensMainScreenOnlyForTheRightPassword() throws Exception {
        configData.isPwdProtected = true;
        configData.strPwd = "secret";
        configData.save();

        ZenviTroClient activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The main views exist only once the right password has been entered.
        assertNull(activity.findViewById(R.id.labelGPS));
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(activity.findViewById(R.id.labelGPS));
        assertFalse(activity.isFinishing());

        activity = launch();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("Secret");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = launch();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstRunChecksLocationProvidersThenOpensSettings() throws Exception {
        // An empty tracker ID takes the first-run path; with GPS off and network on, the provider
        // check raises the GPS warning.
        configData.strTrackerID = "";
        configData.save();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("GPS Services is disabled"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Robolectric hands back the activity started last first.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void locationPermissionsStartTrackingOrAreRequested() {
        launch();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Denying coarse location alone is enough to skip the service start and request both
        // location permissions.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ZenviTroClient activity = launch();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // A result for request code 10 with both permissions denied leads to the failure toast.
        activity.onRequestPermissionsResult(10, new String[] {"fine", "coarse"},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Failed to acquire location permission", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuShowsAboutAndExitStopsTracking() {
        ZenviTroClient activity = launch();
        // Creates the service from the intent that the launch started, before the menu is used.
        Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        String aboutText = ((TextView) shadowOf(about).getView()).getText().toString();
        assertEquals("ZenviTro Client v1.0\n\nSupport and guides: http://support.example", aboutText);

        shadowOf(activity).clickMenuItem(R.id.exit);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidSettingsAlertOffersHelpTryAgainAndQuit() {
        // Static flags set before launch make the activity open with the invalid-settings alert
        // showing this message.
        ZenviTroClient.bSettingsValid = false;
        ZenviTroClient.invalidSettingMesg = "Password mismatch.";
        ZenviTroClient activity = launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Password mismatch.", shadowOf(alert).getMessage().toString());

        // The same alert is clicked three times: Help opens the support URL in a viewer, Try Again
        // opens settings, and Quit stops the service and finishes the activity.
        click(alert, AlertDialog.BUTTON_NEUTRAL);
        Intent help = nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("support.example", help.getData().getHost());
        click(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(alert, AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void calcHeadingBucketsDegreesIntoEightSectors() {
        ZenviTroClient activity = launch();
        // Trace of the buckets: 22 is still N and 23 is NE, 67 is NE and 68 is E, 337 is NW and
        // 338 is N, so each point owns a 45-degree sector centred on it; -1 or 360 gives a dash.
        String[] expected = {"-", "N", "N", "NE", "NE", "E", "NW", "N", "N", "-"};
        int[] degrees = {-1, 0, 22, 23, 67, 68, 337, 338, 359, 360};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals("heading " + degrees[i], expected[i], activity.calcHeading(degrees[i]));
        }
    }
}
