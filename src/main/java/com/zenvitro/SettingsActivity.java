/*
 * Shows the shared ConfigData settings in a form, checks the edits when the screen pauses, writes
 * valid values back and broadcasts an intent flagging which settings changed. onCreate binds the
 * widgets and then fills them. onPause runs saveSettings and stores its result in
 * ZenviTroClient.bSettingsValid, while each failing check writes its message to
 * ZenviTroClient.invalidSettingMesg. The password fields are enabled only while the protect
 * checkbox is checked.
 */
package com.zenvitro;

import static com.zenvitro.ATConstants.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class SettingsActivity extends Activity {
	

	private ConfigData configData;
    private EditText editTextInterval;
    private EditText editTrackerID;
    private CheckBox checkboxSmartSending;
    private CheckBox checkboxHotGPS;
    private CheckBox checkboxAutoInterval;
    private CheckBox checkboxAutoStart;
    private CheckBox checkboxNetworkLoc;
    private EditText editTextCache;
    private CheckBox checkboxPwdProtect;
    private TextView labelPwd, labelPwd2;
    private EditText editPwd, editPwd2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initScreen must run first, because loadSettings writes into widget fields that stay null
        // until they are bound here.
        initScreen();
        loadSettings();
    }
    
    private void initScreen() {
    	setContentView(R.layout.settings);
    	
    	editTextInterval = (EditText) findViewById(R.id.editInterval);
    	editTrackerID = (EditText) findViewById(R.id.editTrackerID);
        checkboxSmartSending = (CheckBox) findViewById(R.id.checkboxSmartSending);
        checkboxHotGPS = (CheckBox) findViewById(R.id.checkboxHotGPS);
        checkboxAutoInterval = (CheckBox) findViewById(R.id.checkboxAutoInterval);
        checkboxAutoStart = (CheckBox) findViewById(R.id.checkboxAutoStart);
        checkboxNetworkLoc = (CheckBox) findViewById(R.id.checkboxNetworkLoc);
        editTextCache = (EditText) findViewById(R.id.editCache);
        checkboxPwdProtect = (CheckBox) findViewById(R.id.checkboxPwdProtect);
        labelPwd = (TextView) findViewById(R.id.labelPwd);
        labelPwd2 = (TextView) findViewById(R.id.labelPwd2);
        editPwd = (EditText) findViewById(R.id.editPwd);
        editPwd2 = (EditText) findViewById(R.id.editPwd2);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    public void loadSettings() {
		// The instance is kept in a field because saveSettings reads the old values from it and
		// writes the new ones to it, so loadSettings must have run before any save.
		configData = ConfigData.getInstance(null);
		editTextInterval.setText(Integer.toString(configData.interval));
		editTrackerID.setText(configData.strTrackerID); 
        checkboxSmartSending.setChecked(configData.isSmartSending);
        checkboxHotGPS.setChecked(configData.isHotGPS);
        checkboxAutoInterval.setChecked(configData.isAutoInterval);
        checkboxAutoStart.setChecked(configData.isAutoStart);
        checkboxNetworkLoc.setChecked(configData.isUseNetworkLoc);
        editTextCache.setText(Integer.toString(configData.cacheSize));
        checkboxPwdProtect.setChecked(configData.isPwdProtected);
		// Sets the initial enabled state directly, because the listener below is attached after
		// setChecked and so is not called for the loaded value.
		updateUILogic(configData.isPwdProtected);
    	editPwd.setText(configData.strPwd);
    	editPwd2.setText(configData.strPwd);
        
        checkboxPwdProtect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateUILogic(isChecked);
			}
		});
    }
    
    /**
     * Returns true only if every check passes. The checks do not stop early, so when several fail,
     * invalidSettingMesg holds the message of the last one. On false, nothing is written to
     * configData and nothing is broadcast.
     */
    public boolean saveSettings() {
    	boolean r = true;
		int interval = configData.interval;
		String strInterval = editTextInterval.getText().toString();
		if(strInterval != null) {
			if(strInterval.compareTo("") == 0) {
				r = false;
				ZenviTroClient.invalidSettingMesg = "Interval value cannot be empty.";
			} else {
				try {
					interval = Integer.parseInt(strInterval);
				} catch(NumberFormatException e) {
					interval = 0; // fails the range check below
				}
				// Unparsable text was turned into 0, so it fails here. For example, "abc" and
				// "10000" are rejected, while "60" passes.
				if(interval < 1 || interval > 9999) { //0 < interval < 10000
					r = false;
					ZenviTroClient.invalidSettingMesg = "Invalid interval value. Please enter a number between 1 and 9999.";
				}
			}
		}
		
		String strTrackerID = editTrackerID.getText().toString();
		// Utils.validateID needs at least ten characters, with the first six and the rest each
		// parsing as an int, not both zero. The digits at positions 1, 3, 5 and 8 must form a
		// number divisible by 3, and the digits at positions 0, 2, 4, 6, 7 and 9 a number
		// divisible by 17.
		if(!Utils.validateID(strTrackerID)) {
			r = false;
			ZenviTroClient.invalidSettingMesg = "Invalid tracker ID. Please click the \"Help\" button to view the installation guide.";
		}
		
        boolean isSmartSending = checkboxSmartSending.isChecked();
        boolean isHotGPS = checkboxHotGPS.isChecked();
        boolean isAutoInterval = checkboxAutoInterval.isChecked();
        boolean isAutoStart = checkboxAutoStart.isChecked();
        boolean isUseNetworkLoc = checkboxNetworkLoc.isChecked();
        int cacheSize = configData.cacheSize;
        try {
        	// Any text that parses as an int is accepted; there is no range check. Empty text
        	// throws and fails the save.
        	cacheSize = Integer.parseInt(editTextCache.getText().toString());
        } catch(NumberFormatException e) {
        	r = false;
        	ZenviTroClient.invalidSettingMesg = "Invalid cache size value. Please enter a whole number.";
        }
        boolean isPwdProtected = checkboxPwdProtect.isChecked();
        String pwd1 = editPwd.getText().toString();
        String pwd2 = editPwd2.getText().toString();
        
        // Both password checks apply only when protection is checked. When it is unchecked, the
        // typed text is still stored as strPwd below.
        if(isPwdProtected) {
        	if(pwd1.compareTo("") == 0) {
        		r = false;
        		ZenviTroClient.invalidSettingMesg = "Please enter a non-empty password.";
        	}
        }
        if(isPwdProtected) {
        	if(pwd1.compareTo(pwd2) != 0) {
        		r = false;
        		ZenviTroClient.invalidSettingMesg = "Password mismatch.";
        	}
        }
        
        if(r) {
        	//test if data is changed: old data 
			int oldInterval = configData.interval;
			boolean oldIsAutoInterval = configData.isAutoInterval;
			boolean oldIsSmartSending = configData.isSmartSending;
			boolean oldIsHotGPS = configData.isHotGPS;
			boolean oldIsUseNetworkLoc = configData.isUseNetworkLoc;
			String oldTrackerID = configData.strTrackerID;
        	
        	// The old values were captured before these assignments so that the checks below can
        	// compare them against the new ones.
        	configData.interval = interval;
        	configData.isAutoInterval = isAutoInterval;
        	configData.isAutoStart = isAutoStart;
        	configData.isSmartSending = isSmartSending;
        	configData.isHotGPS = isHotGPS;
        	configData.isUseNetworkLoc = isUseNetworkLoc;
        	configData.strTrackerID = strTrackerID;
        	configData.cacheSize = cacheSize;
        	configData.isPwdProtected = isPwdProtected;
        	configData.strPwd = pwd1;
        	// Saving happens before the intent is built, whether or not anything changed.
        	configData.save();
        	
        	Intent updateIntent = new Intent(COM_ZENVITRO_ACTION_SETTINGS_UPDATE);
        	
        	//test if data is changed: logic; extras flag the changed settings
        	if(configData.interval != oldInterval || configData.isHotGPS != oldIsHotGPS) {
        		// Toggling hot GPS also raises the interval flag. For example, if the interval
        		// stays 60 and hot GPS is switched on, the intent carries the flag and 60.
        		updateIntent.putExtra(SETTINGS_UPDATE_INTERVAL, true);
        		updateIntent.putExtra(SETTINGS_NEW_INTERVAL, configData.interval);
        	}
        	if(configData.isAutoInterval != oldIsAutoInterval) {
        		updateIntent.putExtra(SETTINGS_UPDATE_AUTO_INTERVAL, true);
        	}
        	if(configData.isSmartSending != oldIsSmartSending) {
        		updateIntent.putExtra(SETTINGS_UPDATE_SMART_SENDING, true);
        	}
        	if(configData.isUseNetworkLoc != oldIsUseNetworkLoc) {
        		updateIntent.putExtra(SETTINGS_UPDATE_NETWORK_LOC, true);
        	}
        	// A new tracker ID sets its flag and carries the new ID.
        	if(configData.strTrackerID != null && configData.strTrackerID.compareTo(oldTrackerID) != 0) {
        		updateIntent.putExtra(SETTINGS_UPDATE_TRACKER_ID, true);
        		updateIntent.putExtra(SETTINGS_NEW_TRACKER_ID, configData.strTrackerID);
        	}
        	
        	// getExtras is null only when no putExtra ran, so the broadcast is sent only if a
        	// flagged setting changed. Changes to auto start, cache size or password add no extra
        	// and send nothing.
        	if(updateIntent.getExtras() != null) {
        		sendBroadcast(updateIntent);
        	}
		}
        
        return r;
    }
    
    @Override
    protected void onPause() {
    	// The save is attempted on every pause, so leaving the screen both applies valid settings
    	// and records whether they were valid.
    	ZenviTroClient.bSettingsValid = saveSettings();
    	super.onPause();
    }
    
	/**
	 * Enables or disables both password labels and both password fields together.
	 */
	private void updateUILogic(boolean isPwdProtectChecked) {
        labelPwd.setEnabled(isPwdProtectChecked);
        labelPwd2.setEnabled(isPwdProtectChecked);
        editPwd.setEnabled(isPwdProtectChecked);
        editPwd2.setEnabled(isPwdProtectChecked);
	}
}
