package com.zenvitro;

import android.content.SharedPreferences;

/**
 * ConfigData stores all the config data.
 * 
 */
public class ConfigData {
    public int interval;       // location update interval
    public int cacheSize;      // max cache size

    public String strTrackerID = ""; // tracker ID 
    public String strPwd = "";       // password
    
    public boolean isSmartSending;  // enable smart sending mode
    public boolean isHotGPS;        // enable hot GPS
    public boolean isAutoInterval;  // enable auto interval mode
    public boolean isUseNetworkLoc; // enable using network derived locations    
    public boolean isPwdProtected;  // password protection
    public boolean isAutoStart;     // auto start flag

    private SharedPreferences prefs;
    
    /**
     * Single shared instance for the whole process. The activity and other users see the same
     * field values.
     */
    private static ConfigData INSTANCE;

    private ConfigData(SharedPreferences sp) {
        // With a null sp, prefs stays null, and load() and save() then throw a
        // NullPointerException.
        if (sp != null) {
            prefs = sp;
        }
    }

    /**
     * sp is used only on the first call. Later calls return the existing instance and ignore their
     * argument.
     */
    public static ConfigData getInstance(SharedPreferences sp) {
        if (INSTANCE == null) {
           INSTANCE = new ConfigData(sp);
        }
        return INSTANCE;
    }
    
    public void load() {
        // read the preferences and populate the data structure.
        interval = prefs.getInt("interval", 1);
        // With no stored value, keeps the current field value, which starts as "".
        strTrackerID = prefs.getString("strTrackerID", strTrackerID);
        isSmartSending = prefs.getBoolean("bSmartSending", false);
        isHotGPS = prefs.getBoolean("bHotGPS", false);
        isAutoInterval = prefs.getBoolean("bAutoInterval", false);
        isUseNetworkLoc = prefs.getBoolean("bNetworkLoc", true);
        isPwdProtected = prefs.getBoolean("bPwdProtected", false);
        strPwd = prefs.getString("strPwd", "");
        cacheSize = prefs.getInt("cacheSize", 1000);
        isAutoStart = prefs.getBoolean("isAutoStart", true);
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("interval", interval);
        editor.putString("strTrackerID", strTrackerID);
        editor.putBoolean("bSmartSending", isSmartSending);
        editor.putBoolean("bHotGPS", isHotGPS);
        editor.putBoolean("bAutoInterval", isAutoInterval);
        editor.putBoolean("bNetworkLoc", isUseNetworkLoc);
        editor.putBoolean("bPwdProtected", isPwdProtected);
        editor.putString("strPwd", strPwd);
        editor.putInt("cacheSize", cacheSize);
        editor.putBoolean("isAutoStart", isAutoStart);
        // commit() writes synchronously before returning, so the values are on disk once save()
        // ends.
        editor.commit();
    }
}
