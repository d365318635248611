package com.zenvitro;

import static com.zenvitro.ATConstants.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.regex.Pattern;

/**
 * Android ZenviTro Client.
 * 
 */
public class ZenviTroClient extends AppCompatActivity {
    private SharedPreferences prefs;

    private ConfigData configData;

    private IntentBroadcastReceiver intentBroadcastReceiver;

    private TextView textViewGPS;

    private TextView textViewStatus;

    private TextView textViewCache;

    private TextView textViewSigLev;

    /**
     * Checked in every onResume. While false, the invalid-input dialog is shown again with
     * invalidSettingMesg.
     */
    public static boolean bSettingsValid = true;

    public static String invalidSettingMesg = "";

    /**
     * Receives GPS, status and cache update broadcasts and shows them on screen.
     *
     */
    private class IntentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the three actions registered in onStart reach this receiver, so every delivered
            // intent matches one branch.
            if (action.equals(COM_ZENVITRO_ACTION_GPS_UPDATE)) {
                Bundle bundle = intent.getExtras();
                double lat = bundle.getDouble(GPS_UPDATE_LAT);
                double lon = bundle.getDouble(GPS_UPDATE_LON);
                // meter
                double alt = bundle.getDouble(GPS_UPDATE_ALT);
                // Meters to feet, truncated toward zero, e.g. 100 m gives 328 feet.
                int altFeet = (int) (alt * 3.28);  
                // meter/sec
                float speed = bundle.getFloat(GPS_UPDATE_SPEED);
                // Meters per second to miles per hour, truncated, e.g. 10 m/s is 22.369 and shows
                // as 22 mph.
                int mph = (int) (speed * 2.2369363); 
                // Fractional degrees are dropped before calcHeading buckets the value.
                int heading = (int) bundle.getFloat(GPS_UPDATE_HEADING);
                String strHeading = calcHeading(heading);
                int signalLevel = bundle.getInt(GPS_UPDATE_SIG_LEV);
                String lastFixTime = bundle.getString(GPS_UPDATE_LAST_FIX_TIME);

                StringBuffer buf = new StringBuffer ("Lat/Lon: ");
                // Writes "lat,lon" with no space. updateLocationScreen relies on exactly this form
                // to turn the pair into a map link.
                buf.append(Utils.round(lat, 5)).append(",").append(Utils.round(lon, 5));
                buf.append("\nAltitude: ").append(Integer.toString(altFeet)).append(" feet");
                buf.append("\nHeading: ").append(strHeading);
                buf.append("\nSpeed: ").append(Integer.toString(mph)).append(" mph");
                buf.append("\nLast fix time: ").append(lastFixTime);
                updateLocationScreen(buf.toString());
                setSigLev(signalLevel);
            } else if (action.equals(COM_ZENVITRO_ACTION_STATUS_UPDATE)) {
                Bundle bundle = intent.getExtras();
                String statusStr = bundle.getString(STATUS_UPDATE);
                String lastAttemptTime = bundle.getString(STATUS_LAST_ATTEMPT_TIME);
                StringBuffer buf = new StringBuffer().append(statusStr);
                buf.append("\nLast attempt time: ").append(lastAttemptTime);
                setStatus(buf.toString());
            } else if (action.equals(COM_ZENVITRO_ACTION_CACHE_UPDATE)) {
                Bundle bundle = intent.getExtras();
                int cacheSize = bundle.getInt(GPS_UPDATE_LOCATIONS_CACHED);
                setCacheSize(cacheSize);
            }
        }
    }

    private void initMainScreen() {
        setContentView(R.layout.main);
        // Needs FEATURE_LEFT_ICON, which onCreate requests before this method can run.
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.iconsmall);
        textViewStatus = (TextView) findViewById(R.id.labelStatus);
        textViewGPS = (TextView) findViewById(R.id.labelGPS);
        textViewCache = (TextView) findViewById(R.id.labelCache);
        textViewSigLev = (TextView) findViewById(R.id.labelSigLev);
        
        Button btnSettings = (Button) findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showSettingsScreen();
            }
        }); 
        // finish() only closes this screen. The tracking service keeps running, unlike the Exit
        // menu item, which stops it through cleanQuit.
        Button btnBackground = (Button) findViewById(R.id.btnBackground);
        btnBackground.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }); 
       // The text views exist only from this point. When the password dialog delays this method,
       // updates that arrived earlier were dropped, so the latest fix is requested again.
       broadcastGPSUpdateRequest();
    }
    
    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before loadSettings(). ConfigData keeps the preferences passed on its first
        // getInstance call only.
        prefs = getSharedPreferences(ATPREF, MODE_PRIVATE); 
        loadSettings();

        // Window features must be requested before setContentView, which initMainScreen calls
        // either here or later from the password dialog.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // While the password dialog is up, the text views stay null and incoming updates are
        // ignored.
        if (configData.isPwdProtected) {
            showPasswordScreen();
        } else {
            initMainScreen(); 
        }
        // check if we can get a location from GPS before starting the service.
        if (configData.strTrackerID == null || configData.strTrackerID.compareTo("") == 0) {
            checkLocationServiceSettings();
        }

        // user interactively launched the app, reset the boolean flag. 
        Utils.isServiceInvokedByAutoStartReceiver = false;

        // The service starts only once both location permissions are held, either here or in
        // onRequestPermissionsResult.
        checkLocationPermission();

        broadcastGPSUpdateRequest();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Called right before activity is visible. 
     */
    @Override
    protected void onStart() {
        // A new receiver is registered on each start and unregistered in onStop, keeping the two
        // calls paired. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        intentBroadcastReceiver = new IntentBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(COM_ZENVITRO_ACTION_GPS_UPDATE);
        filter.addAction(COM_ZENVITRO_ACTION_STATUS_UPDATE);
        filter.addAction(COM_ZENVITRO_ACTION_CACHE_UPDATE);
        ContextCompat.registerReceiver(this, intentBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onStart();
    }

    /**
     * Check whether location permission has been granted. If it has, start
     * TrackingService. If the permission has not been granted, display a
     * permission request dialog.
     */
    private void checkLocationPermission() {
        if (PermissionChecker.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            ContextCompat.startForegroundService(this, new Intent(this, TrackingService.class));
        } else {
            String[] permissions = new String[2];
            permissions[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;
            permissions[1] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
            // Request code 10 is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions,
                    10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] belongs to ACCESS_FINE_LOCATION, the first permission requested. An
        // empty result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.startForegroundService(this, new Intent(this, TrackingService.class));
        } else {
            Toast.makeText(this, "Failed to acquire location permission", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called right before activity is hidden.
     */
    @Override
    protected void onStop() {
        // unregister the BroadcastReceiver
        unregisterReceiver(intentBroadcastReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // we could be entering from the settings screen, so display the alert
        // dialog again for invalid settings
        if (!bSettingsValid) {
            showAlertScreen(invalidSettingMesg);
        }
    }

    private void checkLocationServiceSettings() {
        LocationManager locn = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean GPSEnabled = locn.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locn.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The dialog appears only if at least one provider is off. Every path still ends at the
        // settings screen.
        if (!GPSEnabled || !networkEnabled) {
            StringBuffer buf = new StringBuffer();
            if (!GPSEnabled && !networkEnabled) {
                buf.append("GPS Services & Google Location Services are disabled on this phone. Tracking won't work.");
            } else if (!GPSEnabled) {
                buf.append("GPS Services is disabled on this phone. You may see inaccurate or sparse tracking data. ");
            } else if (!networkEnabled) {
                buf.append("Google Location Services is disabled on this phone. You may have sparse tracking when indoors or under poor sky view conditions.");
            }
            buf.append(" Would you like to open the Location Settings screen (Settings > Location)?");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(buf.toString())
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both screens are started. The location settings screen,
                                    // started last, is shown on top, and leaving it returns to the
                                    // app settings.
                                    showSettingsScreen();
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    showSettingsScreen();
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            showSettingsScreen();
        }
    }
    private void showSettingsScreen() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    private void showPasswordScreen() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Password Required");
        builder.setView(textEntryView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText pwdFld = (EditText) textEntryView.findViewById(R.id.password_edit);
                String pwd = pwdFld.getText().toString();
                // Exact, case-sensitive comparison with the stored password. A mismatch closes the
                // activity instead of asking again.
                if (configData.strPwd.compareTo(pwd) == 0) {
                    initMainScreen();
                } else {
                    Toast.makeText(ZenviTroClient.this, "Wrong Password!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        // The back key cannot dismiss the dialog, so the main screen is reached only through OK
        // with the matching password.
        builder.setCancelable(false);
        builder.show();
    }

    private void showAboutScreen() {
        TextView textView = new TextView(this);
        // Needed for the links added by Linkify below to respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        String appName = getString(R.string.app_name);
        String aboutText = appName + " v" + TrackingService.versionName + getString(R.string.app_contacts);
        final SpannableString s = new SpannableString(aboutText);
        Linkify.addLinks(s, Linkify.WEB_URLS);
        textView.setText(s);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About " + appName);
        builder.setView(textView);
        builder.create().show();
    }

    private void showAlertScreen(String mesg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Invalid Input");
        builder.setMessage(mesg);
        // The user has to pick Help, Try Again or Quit. Help leaves the dialog closed, and it
        // reappears on the next onResume while the settings stay invalid.
        builder.setCancelable(false);
        builder.setNeutralButton("Help", new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.example/docs/androidsetup.html#config"));
                startActivity(browserIntent);
            }
        });

        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showSettingsScreen();
            }
        });
        builder.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cleanQuit();
            }
        });
        builder.show();
    }

    @Override
    protected void onPause() {
       super.onPause();
       // Persists the shared ConfigData every time the activity leaves the foreground.
       saveSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned even when an item is handled here.
        boolean result = super.onOptionsItemSelected(item);

        int itemId = item.getItemId();
        if (itemId == R.id.about) {
           showAboutScreen();
        } else if (itemId == R.id.exit) {
           cleanQuit();
        }

        return result;
    }

    /**
     * broadcast an intent so the service knows to send back the most recent GPS
     * update to force a UI update.
     */
    private void broadcastGPSUpdateRequest() {
        Intent requestIntent = new Intent(COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST);
        // Limits delivery to receivers in this app's own package.
        requestIntent.setPackage(getPackageName());
        sendBroadcast(requestIntent);
    }

    /**
     * Clean shut down.
     */
    private void cleanQuit() {
        // The service is stopped before the activity finishes, so nothing keeps tracking after
        // Exit or Quit.
        stopService(new Intent(this, TrackingService.class));
        finish();
    }

    /**
     * reads the settings and store into the ConfigData class.
     */
    public void loadSettings() {
        configData = ConfigData.getInstance(prefs);
        configData.load();
    }

    /**
     * saves the configuration settings into the shared preferences. 
     */
    public void saveSettings() {
        configData.save();
    }

    /**
     * Maps degrees to one of eight 45-degree sectors centered on the compass points. For example,
     * 22 gives N, 23 gives NE, 90 gives E and 338 to 359 give N. Negative values and values of 360
     * or more give "-".
     */
    public String calcHeading(int heading) {
        String strHeading = "-";
        if (heading < 0) {
        } else if (heading < 23) {
            strHeading = "N";
        } else if (heading < 68) {
            strHeading = "NE";
        } else if (heading < 113) {
            strHeading = "E";
        } else if (heading < 158) {
            strHeading = "SE";
        } else if (heading < 203) {
            strHeading = "S";
        } else if (heading < 248) {
            strHeading = "SW";
        } else if (heading < 293) {
            strHeading = "W";
        } else if (heading < 338) {
            strHeading = "NW";
        } else if (heading < 360) {
            strHeading = "N";
        }
        return strHeading;
    }

    
    private void updateLocationScreen(String mesg) {
        // Null until initMainScreen has run. Updates arriving before then are discarded.
        if (textViewGPS != null) {
            textViewGPS.setText(mesg);
            // Add a GoogleMap link using regular expression.
            // This line will convert "100.2234453,-45.000012" format into a link. 
            Linkify.addLinks(textViewGPS, Pattern.compile("[-.0-9]+,[-.0-9]+"), 
                    "http://maps.google.com/maps?q=");
        } 
    }

    private void setStatus(String mesg) {
        if (textViewStatus != null) {
            textViewStatus.setText(mesg);
        } 
    }

    private void setCacheSize(int size) {
        if (textViewCache != null) {
            StringBuffer buf = new StringBuffer("Locations cached: ");
            buf.append(Integer.toString(size));
            textViewCache.setText(buf.toString());
        } 
    }

    private void setSigLev(int percent) {
        if (textViewSigLev != null) {
            StringBuffer buf = new StringBuffer("Signal level: ");
            buf.append(Integer.toString(percent)).append("%");
            textViewSigLev.setText(buf.toString());
        }
    }

}
