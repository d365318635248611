package com.zenvitro;

import static com.zenvitro.ATConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ConfigData configData;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        configData = AppState.freshConfig();
        configData.interval = 7;
        configData.strTrackerID = AppState.TRACKER_ID;
        configData.cacheSize = 50;
        configData.isSmartSending = true;
        configData.isPwdProtected = true;
        configData.strPwd = "pw";
        configData.save();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    private EditText edit(int id) {
        return (EditText) activity.findViewById(id);
    }

    private CheckBox check(int id) {
        return (CheckBox) activity.findViewById(id);
    }

    private ConfigData stored() throws Exception {
        return AppState.freshConfig();
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void showsCurrentSettingsAndPasswordFieldsFollowProtection() {
        assertEquals("7", edit(R.id.editInterval).getText().toString());
        assertEquals(AppState.TRACKER_ID, edit(R.id.editTrackerID).getText().toString());
        assertEquals("50", edit(R.id.editCache).getText().toString());
        assertTrue(check(R.id.checkboxSmartSending).isChecked());
        assertFalse(check(R.id.checkboxHotGPS).isChecked());
        assertTrue(check(R.id.checkboxNetworkLoc).isChecked());
        assertEquals("pw", edit(R.id.editPwd2).getText().toString());
        assertTrue(edit(R.id.editPwd).isEnabled());

        check(R.id.checkboxPwdProtect).setChecked(false);
        assertFalse(edit(R.id.editPwd).isEnabled());
        assertFalse(edit(R.id.editPwd2).isEnabled());
        assertFalse(activity.findViewById(R.id.labelPwd).isEnabled());
        check(R.id.checkboxPwdProtect).setChecked(true);
        assertTrue(activity.findViewById(R.id.labelPwd2).isEnabled());
    }

    @Test
    public void leavingStoresValidSettingsAndBroadcastsWhatChanged() throws Exception {
        edit(R.id.editInterval).setText("15");
        edit(R.id.editTrackerID).setText("2000000005");
        check(R.id.checkboxNetworkLoc).setChecked(false);
        controller.pause();

        assertTrue(ZenviTroClient.bSettingsValid);
        ConfigData stored = stored();
        assertEquals(15, stored.interval);
        assertEquals("2000000005", stored.strTrackerID);
        assertFalse(stored.isUseNetworkLoc);
        Intent update = broadcasts().get(0);
        assertEquals(COM_ZENVITRO_ACTION_SETTINGS_UPDATE, update.getAction());
        assertEquals(15, update.getIntExtra(SETTINGS_NEW_INTERVAL, 0));
        assertEquals("2000000005", update.getStringExtra(SETTINGS_NEW_TRACKER_ID));
        assertTrue(update.getBooleanExtra(SETTINGS_UPDATE_INTERVAL, false) && update.getBooleanExtra(SETTINGS_UPDATE_NETWORK_LOC, false));
        assertFalse(update.hasExtra(SETTINGS_UPDATE_SMART_SENDING));

        // Invalid settings store nothing and broadcast nothing.
        edit(R.id.editInterval).setText("0");
        controller.resume().pause();
        assertFalse(ZenviTroClient.bSettingsValid);
        assertEquals("Invalid interval value. Please enter a number between 1 and 9999.", ZenviTroClient.invalidSettingMesg);
        assertEquals(15, stored().interval);
        assertEquals(1, broadcasts().size());

        edit(R.id.editInterval).setText("15");
        edit(R.id.editCache).setText("");
        controller.resume().pause();
        assertFalse(ZenviTroClient.bSettingsValid);
        assertEquals("Invalid cache size value. Please enter a whole number.", ZenviTroClient.invalidSettingMesg);
        assertEquals(50, stored().cacheSize);
    }

    @Test
    public void saveSettingsChecksEachFieldAndKeepsTheLastMessage() {
        String[][] cases = {
            // interval, tracker ID, password, confirmation, message ("" when valid)
            {"", AppState.TRACKER_ID, "pw", "pw", "Interval value cannot be empty."},
            {"10000", AppState.TRACKER_ID, "pw", "pw", "Invalid interval value. Please enter a number between 1 and 9999."},
            {"99999999999", AppState.TRACKER_ID, "pw", "pw", "Invalid interval value. Please enter a number between 1 and 9999."},
            {"1234567890", "1234567890", "pw", "pw", "Invalid tracker ID. Please click the \"Help\" button to view the installation guide."},
            {"9999", AppState.TRACKER_ID, "", "", "Please enter a non-empty password."},
            {"0", AppState.TRACKER_ID, "pw", "pW", "Password mismatch."},
            {"1", AppState.TRACKER_ID, "pw", "pw", ""},
        };
        for (String[] c : cases) {
            ZenviTroClient.invalidSettingMesg = "";
            edit(R.id.editInterval).setText(c[0]);
            edit(R.id.editTrackerID).setText(c[1]);
            edit(R.id.editPwd).setText(c[2]);
            edit(R.id.editPwd2).setText(c[3]);
            assertEquals(c[0], c[4].isEmpty(), activity.saveSettings());
            assertEquals(c[0], c[4], ZenviTroClient.invalidSettingMesg);
        }
        assertEquals(1, configData.interval);

        // Without protection the passwords are not checked.
        check(R.id.checkboxPwdProtect).setChecked(false);
        edit(R.id.editPwd2).setText("other");
        assertTrue(activity.saveSettings());
    }

    @Test
    public void configDataKeepsEveryFieldAcrossRestartAndHasDefaults() throws Exception {
        configData.isHotGPS = true;
        configData.isAutoStart = false;
        configData.save();
        ConfigData restored = stored();
        assertEquals(7, restored.interval);
        assertEquals(50, restored.cacheSize);
        assertEquals(AppState.TRACKER_ID + "/pw", restored.strTrackerID + "/" + restored.strPwd);
        assertTrue(restored.isSmartSending && restored.isPwdProtected && restored.isHotGPS && restored.isUseNetworkLoc);
        assertFalse(restored.isAutoStart || restored.isAutoInterval);

        RuntimeEnvironment.getApplication().getSharedPreferences(ATPREF, 0).edit().clear().commit();
        ConfigData defaults = stored();
        assertEquals(1, defaults.interval);
        assertEquals(1000, defaults.cacheSize);
        assertEquals("", defaults.strTrackerID + defaults.strPwd);
        assertTrue(defaults.isUseNetworkLoc && defaults.isAutoStart);
        assertFalse(defaults.isSmartSending || defaults.isPwdProtected || defaults.isHotGPS || defaults.isAutoInterval);
    }
}
