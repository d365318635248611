package com.zenvitro;

import static com.zenvitro.ATConstants.*;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks the phone in the foreground: takes a location fix every interval, shows it through
 * GPS.UPDATE broadcasts and sends it to the tracking server, caching the fixes not yet sent.
 *
 */
public class TrackingService extends Service {
    /**
     * The manifest's versionName, shown by the About dialog.
     */
    public static String versionName;

    private static final String CHANNEL_ID = "tracking";

    private static final int NOTIFICATION_ID = 1;

    private static final long MINUTE = 60 * 1000L;

    private ConfigData configData;

    private LocationManager locationManager;

    private AlarmManager alarmManager;

    private PendingIntent alarmIntent;

    private ServiceBroadcastReceiver serviceBroadcastReceiver;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Fixes not yet sent, oldest first, as query parameters. Used on the sender thread only.
     */
    private final ArrayDeque<String> cache = new ArrayDeque<>();

    // minutes
    private int interval;

    private volatile String trackerID;

    private Location lastFix;

    private String lastFixTime;

    /**
     * True from the start or an alarm until the next fix, which is the interval's fix: the one sent.
     */
    private boolean waitingForIntervalFix;

    // "lat,lon" rounded to 5 places of the last fix taken for sending, for smart sending.
    private String lastSentLatLon;

    private final LocationListener gpsListener = this::onFix;

    private final LocationListener networkListener = this::onFix;

    /**
     * Turns the GPS and network location listeners on and off, with the codes in Utils.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Utils.OPEN_GPS:
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
                    break;
                case Utils.CLOSE_GPS:
                    locationManager.removeUpdates(networkListener);
                    locationManager.removeUpdates(gpsListener);
                    break;
                case Utils.OPEN_NETWORK_LOC_LISTENER:
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
                    break;
                case Utils.CLOSE_NETWORK_LOC_LISTENER:
                    locationManager.removeUpdates(networkListener);
                    break;
            }
        }
    };

    /**
     * Receives the main screen's fix requests, changed settings and the interval alarm.
     *
     */
    private class ServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST)) {
                if (lastFix != null) {
                    broadcastFix();
                }
            } else if (action.equals(COM_ZENVITRO_ACTION_ALARM)) {
                startIntervalFix();
            } else if (action.equals(COM_ZENVITRO_ACTION_SETTINGS_UPDATE)) {
                // Auto interval and smart sending are read from ConfigData at each fix.
                if (intent.getBooleanExtra(SETTINGS_UPDATE_TRACKER_ID, false)) {
                    trackerID = intent.getStringExtra(SETTINGS_NEW_TRACKER_ID);
                }
                if (intent.getBooleanExtra(SETTINGS_UPDATE_NETWORK_LOC, false)) {
                    handler.sendEmptyMessage(configData.isUseNetworkLoc
                            ? Utils.OPEN_NETWORK_LOC_LISTENER : Utils.CLOSE_NETWORK_LOC_LISTENER);
                }
                if (intent.getBooleanExtra(SETTINGS_UPDATE_INTERVAL, false)) {
                    interval = intent.getIntExtra(SETTINGS_NEW_INTERVAL, interval);
                    scheduleAlarm(interval * MINUTE);
                    if (configData.isHotGPS) {
                        handler.sendEmptyMessage(Utils.OPEN_GPS);
                    } else if (!waitingForIntervalFix) {
                        handler.sendEmptyMessage(Utils.CLOSE_GPS);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        configData = ConfigData.getInstance(getSharedPreferences(ATPREF, MODE_PRIVATE));
        configData.load();
        interval = configData.interval;
        trackerID = configData.strTrackerID;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(COM_ZENVITRO_ACTION_ALARM).setPackage(getPackageName());
        alarmIntent = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE);

        serviceBroadcastReceiver = new ServiceBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST);
        filter.addAction(COM_ZENVITRO_ACTION_SETTINGS_UPDATE);
        filter.addAction(COM_ZENVITRO_ACTION_ALARM);
        ContextCompat.registerReceiver(this, serviceBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        startIntervalFix();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String appName = getString(R.string.app_name);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.iconsmall)
                .setContentTitle(appName)
                .setContentText("Tracking your location")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
        alarmManager.cancel(alarmIntent);
        unregisterReceiver(serviceBroadcastReceiver);
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turns GPS on, and the network provider while it is used; the next fix is the interval's fix.
     */
    private void startIntervalFix() {
        waitingForIntervalFix = true;
        handler.sendEmptyMessage(Utils.OPEN_GPS);
        if (configData.isUseNetworkLoc) {
            handler.sendEmptyMessage(Utils.OPEN_NETWORK_LOC_LISTENER);
        }
    }

    private void scheduleAlarm(long wait) {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + wait, alarmIntent);
    }

    /**
     * Every fix updates the screen; only the interval's fix is sent.
     */
    private void onFix(Location location) {
        lastFix = location;
        lastFixTime = Utils.timeNow();
        broadcastFix();
        if (!waitingForIntervalFix) {
            return;
        }
        waitingForIntervalFix = false;
        if (!configData.isHotGPS) {
            handler.sendEmptyMessage(Utils.CLOSE_GPS);
        }
        // Standing still (under 1 m/s) with auto interval on waits four intervals.
        boolean slow = configData.isAutoInterval && location.getSpeed() < 1;
        scheduleAlarm((slow ? 4 : 1) * interval * MINUTE);

        String latLon = Utils.round(location.getLatitude(), 5) + "," + Utils.round(location.getLongitude(), 5);
        if (configData.isSmartSending && latLon.equals(lastSentLatLon)) {
            return;
        }
        lastSentLatLon = latLon;
        String fix = "lat=" + location.getLatitude() + "&lon=" + location.getLongitude()
                + "&alt=" + location.getAltitude() + "&speed=" + location.getSpeed()
                + "&heading=" + location.getBearing() + "&time=" + Utils.makeMysqlTime();
        sender.execute(() -> sendCache(fix));
    }

    /**
     * Runs on the sender thread: sends the cached fixes, oldest first, until one fails, then keeps at
     * most cacheSize of those left.
     */
    private void sendCache(String fix) {
        cache.addLast(fix);
        int sent = 0;
        String failure = null;
        while (!cache.isEmpty() && failure == null) {
            failure = send(cache.peekFirst());
            if (failure == null) {
                cache.removeFirst();
                sent++;
            }
        }
        while (cache.size() > configData.cacheSize) {
            cache.removeFirst();
        }
        Intent status = new Intent(COM_ZENVITRO_ACTION_STATUS_UPDATE);
        status.putExtra(STATUS_UPDATE, failure == null ? "Status: " + sent + " location(s) sent"
                : "Status: send failed, " + failure);
        status.putExtra(STATUS_LAST_ATTEMPT_TIME, Utils.timeNow());
        broadcast(status);
        Intent cached = new Intent(COM_ZENVITRO_ACTION_CACHE_UPDATE);
        cached.putExtra(GPS_UPDATE_LOCATIONS_CACHED, cache.size());
        broadcast(cached);
    }

    /**
     * Sends one fix as an HTTP GET; the server's answer OK means it was taken.
     *
     * @return null when sent, else what went wrong
     */
    private String send(String fix) {
        try {
            URL url = new URL(getString(R.string.server_url) + "?id="
                    + URLEncoder.encode(trackerID, "UTF-8") + "&" + fix);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return "server answered " + code;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String body = reader.readLine();
                return "OK".equals(body) ? null : "server answered " + body;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return "server unreachable";
        }
    }

    private void broadcastFix() {
        Intent intent = new Intent(COM_ZENVITRO_ACTION_GPS_UPDATE);
        intent.putExtra(GPS_UPDATE_LAT, lastFix.getLatitude());
        intent.putExtra(GPS_UPDATE_LON, lastFix.getLongitude());
        intent.putExtra(GPS_UPDATE_ALT, lastFix.getAltitude());
        intent.putExtra(GPS_UPDATE_SPEED, lastFix.getSpeed());
        intent.putExtra(GPS_UPDATE_HEADING, lastFix.getBearing());
        intent.putExtra(GPS_UPDATE_SIG_LEV, Math.max(0, 100 - (int) lastFix.getAccuracy()));
        intent.putExtra(GPS_UPDATE_LAST_FIX_TIME, lastFixTime);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
