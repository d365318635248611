package com.zenvitro;

import static com.zenvitro.ATConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Runs TrackingService against the stand-in tracking server of stubs/, started on the port that
 * the app's server_url names.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private static final long MINUTE = 60 * 1000L;

    private static Path fixes;
    private static Process server;

    private Application app;
    private ConfigData configData;
    private ShadowLocationManager locations;
    private ShadowAlarmManager alarms;
    private ServiceController<TrackingService> service;
    private final List<Intent> received = new ArrayList<>();

    @BeforeClass
    public static void setUpServer() throws Exception {
        fixes = Files.createTempFile("fixes", ".txt");
        startServer();
    }

    private static void startServer() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        server = new ProcessBuilder(java, "stubs/TrackingServer.java", "8431", fixes.toString())
                .redirectErrorStream(true).start();
        // Its first line says that it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Files.write(fixes, new byte[0]);
        configData = AppState.freshConfig();
        configData.strTrackerID = AppState.TRACKER_ID;
        configData.save();
        AppState.grantLocation();
        locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS, true);
        locations.setProviderEnabled(NETWORK, true);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        IntentFilter filter = new IntentFilter(COM_ZENVITRO_ACTION_GPS_UPDATE);
        filter.addAction(COM_ZENVITRO_ACTION_STATUS_UPDATE);
        filter.addAction(COM_ZENVITRO_ACTION_CACHE_UPDATE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private void startService() {
        service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        AppState.idle();
    }

    private void fix(String provider, double lat, float speed) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(-122.5);
        location.setAltitude(100);
        location.setSpeed(speed);
        location.setBearing(90);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        AppState.idle();
    }

    private void alarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppState.idle();
    }

    /** The next interval: its alarm goes off, then a GPS fix comes. */
    private void intervalFix(double lat, float speed) {
        alarm();
        fix(GPS, lat, speed);
    }

    private List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Waits for the sender thread's count-th attempt and returns its status. */
    private String awaitAttempt(int count) throws Exception {
        for (int i = 0; i < 500 && received(COM_ZENVITRO_ACTION_CACHE_UPDATE).size() < count; i++) {
            Thread.sleep(20);
            AppState.idle();
        }
        assertEquals(count, received(COM_ZENVITRO_ACTION_CACHE_UPDATE).size());
        return received(COM_ZENVITRO_ACTION_STATUS_UPDATE).get(count - 1).getStringExtra(STATUS_UPDATE);
    }

    private int cached() {
        List<Intent> updates = received(COM_ZENVITRO_ACTION_CACHE_UPDATE);
        return updates.get(updates.size() - 1).getIntExtra(GPS_UPDATE_LOCATIONS_CACHED, -1);
    }

    private List<String> sentLatitudes() throws Exception {
        List<String> latitudes = new ArrayList<>();
        for (String line : Files.readAllLines(fixes)) {
            latitudes.add(line.split(",")[2]);
        }
        return latitudes;
    }

    private long nextWait() {
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void fixesStatusAndCacheReachTheMainScreen() throws Exception {
        ZenviTroClient activity = Robolectric.buildActivity(ZenviTroClient.class).setup().get();
        service = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        AppState.idle();
        assertEquals(R.drawable.iconsmall,
                shadowOf(service.get()).getLastForegroundNotification().getSmallIcon().getResId());
        TextView gps = (TextView) activity.findViewById(R.id.labelGPS);

        fix(GPS, 37.4219983, 10f);
        assertTrue(gps.getText().toString().startsWith(
                "Lat/Lon: 37.422,-122.5\nAltitude: 328 feet\nHeading: E\nSpeed: 22 mph\nLast fix time: "));
        assertEquals("http://maps.google.com/maps?q=37.422,-122.5", gps.getUrls()[0].getURL());
        assertEquals("Signal level: 80%", AppState.text(activity, R.id.labelSigLev));
        awaitAttempt(1);
        assertTrue(AppState.text(activity, R.id.labelStatus).startsWith("Status: 1 location(s) sent\nLast attempt time: "));
        assertEquals("Locations cached: 0", AppState.text(activity, R.id.labelCache));

        // Hot GPS is off: GPS is off after the interval's fix, until the alarm.
        fix(GPS, 1, 0);
        assertTrue(gps.getText().toString().startsWith("Lat/Lon: 37.422,"));
        alarm();
        fix(NETWORK, 38, 0);
        assertTrue(gps.getText().toString().startsWith("Lat/Lon: 38.0,"));

        int shown = received(COM_ZENVITRO_ACTION_GPS_UPDATE).size();
        app.sendBroadcast(new Intent(COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST).setPackage(app.getPackageName()));
        AppState.idle();
        assertEquals(shown + 1, received(COM_ZENVITRO_ACTION_GPS_UPDATE).size());
        awaitAttempt(2);
    }

    @Test
    public void fixesAreSentWithTheTrackerIdAndCachedWhileTheServerIsDown() throws Exception {
        startService();
        fix(GPS, 37.5, 1);
        assertEquals("Status: 1 location(s) sent", awaitAttempt(1));
        String[] line = Files.readAllLines(fixes).get(0).split(",");
        assertEquals(AppState.TRACKER_ID, line[0]);
        assertTrue(line[1].matches("\\d{14}"));
        assertEquals("37.5", line[2]);
        assertEquals("-122.5", line[3]);

        stopServer();
        intervalFix(37.6, 1);
        assertEquals("Status: send failed, server unreachable", awaitAttempt(2));
        assertEquals(1, cached());
        startServer();
        intervalFix(37.7, 1);
        assertEquals("Status: 2 location(s) sent", awaitAttempt(3));
        assertEquals(0, cached());
        assertEquals(List.of("37.5", "37.6", "37.7"), sentLatitudes());
    }

    @Test
    public void changedSettingsTakeEffectInTheRunningService() throws Exception {
        startService();
        fix(GPS, 37.5, 1);
        awaitAttempt(1);
        assertEquals(MINUTE, nextWait());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((EditText) settings.get().findViewById(R.id.editInterval)).setText("5");
        ((EditText) settings.get().findViewById(R.id.editTrackerID)).setText("2000000005");
        ((CheckBox) settings.get().findViewById(R.id.checkboxNetworkLoc)).setChecked(false);
        settings.pause();
        AppState.idle();
        assertEquals(5 * MINUTE, nextWait());

        alarm();
        fix(NETWORK, 40, 1);
        assertEquals(1, received(COM_ZENVITRO_ACTION_GPS_UPDATE).size());
        fix(GPS, 37.6, 1);
        awaitAttempt(2);
        assertTrue(Files.readAllLines(fixes).get(1).startsWith("2000000005,"));
    }

    @Test
    public void smartSendingSkipsAFixThatHasNotMoved() throws Exception {
        configData.isSmartSending = true;
        configData.save();
        startService();
        fix(GPS, 37.500001, 1);
        awaitAttempt(1);
        intervalFix(37.500004, 1);
        intervalFix(37.50001, 1);
        awaitAttempt(2);
        assertEquals(List.of("37.500001", "37.50001"), sentLatitudes());
    }

    @Test
    public void autoIntervalWaitsLongerWhileSlowAndHotGpsKeepsShowingFixes() throws Exception {
        configData.interval = 2;
        configData.isAutoInterval = true;
        configData.isHotGPS = true;
        configData.save();
        startService();
        fix(GPS, 37.5, 0.9f);
        assertEquals(8 * MINUTE, nextWait());
        fix(GPS, 37.6, 5);
        assertEquals(2, received(COM_ZENVITRO_ACTION_GPS_UPDATE).size());
        assertEquals(8 * MINUTE, nextWait());
        intervalFix(37.7, 1);
        assertEquals(2 * MINUTE, nextWait());
        awaitAttempt(2);
        assertEquals(List.of("37.5", "37.7"), sentLatitudes());
    }

    @Test
    public void cacheKeepsTheNewestFixesUpToItsSize() throws Exception {
        configData.cacheSize = 2;
        configData.save();
        startService();
        stopServer();
        fix(GPS, 37.1, 1);
        intervalFix(37.2, 1);
        intervalFix(37.3, 1);
        awaitAttempt(3);
        assertEquals(2, cached());
        startServer();
        intervalFix(37.4, 1);
        assertEquals("Status: 3 location(s) sent", awaitAttempt(4));
        assertEquals(List.of("37.2", "37.3", "37.4"), sentLatitudes());
    }
}
