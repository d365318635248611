package com.zenvitro;

/**
 * Interface for common constants.
 *
 */
public interface ATConstants {
    /**
     * Sent by the activity so the service rebroadcasts its most recent fix, so the screen can
     * update without waiting for the next fix.
     */
    String COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST = "com.zenvitro.action.GPS.UPDATE.REQUEST";
    String COM_ZENVITRO_ACTION_GPS_UPDATE = "com.zenvitro.action.GPS.UPDATE";
    String COM_ZENVITRO_ACTION_STATUS_UPDATE = "com.zenvitro.action.STATUS.UPDATE";
    String COM_ZENVITRO_ACTION_CACHE_UPDATE = "com.zenvitro.action.CACHE.UPDATE";
    String COM_ZENVITRO_ACTION_ALARM = "com.zenvitro.action.ALARM";

    // content of com.zenvitro.action.SETTINGS.UPDATE broadcast intent
    String COM_ZENVITRO_ACTION_SETTINGS_UPDATE = "com.zenvitro.action.SETTINGS.UPDATE";
    /**
     * Extra keys are short numeric strings. They must stay unique within each broadcast, and the
     * sender and receiver must use these same constants.
     */
    String SETTINGS_UPDATE_INTERVAL = "1";
    String SETTINGS_UPDATE_AUTO_INTERVAL = "2";
    String SETTINGS_UPDATE_TRACKER_ID = "3";
    String SETTINGS_UPDATE_SMART_SENDING = "4";
    String SETTINGS_UPDATE_NETWORK_LOC = "5";
    String SETTINGS_NEW_INTERVAL = "6";
    String SETTINGS_NEW_TRACKER_ID = "7";

    // content of com.zenvitro.action.GPS.UPDATE broadcast intent
    String GPS_UPDATE_LAT = "101";
    String GPS_UPDATE_LON = "102";
    String GPS_UPDATE_ALT = "103";
    String GPS_UPDATE_SPEED = "104";
    String GPS_UPDATE_HEADING = "105";
    String GPS_UPDATE_SIG_LEV = "106";
    String GPS_UPDATE_LAST_FIX_TIME = "107";
    String GPS_UPDATE_LOCATIONS_CACHED = "108";

    // content of com.zenvitro.action.STATUS.UPDATE
    String STATUS_UPDATE = "201";
    String STATUS_LAST_ATTEMPT_TIME = "202";

    /**
     * SharedPreferences file name. Renaming it would leave previously saved settings behind.
     */
    String ATPREF = "atpref";
}
