package com.torradex.driver.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;
import com.torradex.driver.BuildConfig;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that keeps the driver's position in the default shared preferences and has a
 * Timer task send it over HTTP every mTimeOut milliseconds. Every failure writes a status into
 * preferences. Err is 0 for none, 1 for an HTTP or send error, 2 for no last location, 3 for a
 * malformed URL, 4 for a notification error, 5 for the wake lock, 6 when the last-location request
 * threw, 7 for the timer start and 8 for location updates. ErrCode holds the HTTP status or 0,
 * date is set to 0 and errMessage holds the message. doWork reports these values back.
 */
public class LocationService extends BackgroundService {

    private static final String TAG = LocationService.class.getSimpleName();

    private FusedLocationProviderClient mFusedLocationClient = null;
    private NotificationManager mNotificationManager = null;
    private NotificationChannel channel = null;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    private LocationCallback mLocationCallback;
    private Timer mTimer;
    private sendTimerTask mSendTimerTask;

    /**
     * binitNotification makes the foreground setup run at most once per start; onTimerDisabled
     * clears it with the notification manager. bOkNotification and
     * bFailNotification record which notification is showing, so okNotification and
     * failNotification post only when the state changes.
     */
    private boolean binitNotification = false;
    private boolean bOkNotification = false;
    private boolean bFailNotification = false;

    /**
     * A partial wake lock keeps the CPU running with the screen off so the timer can still fire.
     * It is acquired without a timeout and held until onTimerDisabled releases it. A failure here
     * is stored as Err 5.
     */
    private void setWakelock() {
        try {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RoadsideAssstance24Driver::SendLocation");
            wakeLock.acquire();
        } catch (Exception e) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("com.torradex.driver.service.Err", 5);
            spe.putInt("com.torradex.driver.service.ErrCode", 0);
            spe.putLong("com.torradex.driver.service.date", 0);
            spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
            spe.commit();
        }
    }

    /**
     * The null check makes a second call do nothing, and also a call after acquiring failed.
     */
    private void releaseWakelock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void initNotification() {
        if (!binitNotification) {
            // Set before the try, so a setup that throws is not attempted again and its failure
            // stays stored as Err 4.
            binitNotification = true;
            try {
                final int NOTIFICATION_ID = 1;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                String title = sharedPref.getString("com.torradex.driver.service.notificationtitle", "");
                String text = sharedPref.getString("com.torradex.driver.service.notificationtext", "");

                // From Android O a notification needs a channel. The channel id is the application
                // id, the same id the builders below pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    channel = new NotificationChannel(BuildConfig.APPLICATION_ID, title, importance);
                    channel.setDescription(text);

                    // Register the channel with the system
                    mNotificationManager = getSystemService(NotificationManager.class);
                    mNotificationManager.createNotificationChannel(channel);
                } else {
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }

                // Set before posting because startForeground below already shows the "ok" content.
                // This stops the next okNotification from posting it a second time.
                bOkNotification = true;

                // Id 1 is shared by all three notification methods, so okNotification and
                // failNotification replace this foreground notification instead of adding another.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, BuildConfig.APPLICATION_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOngoing(true)
                        .setSmallIcon(getIconResId("notification"))
                        .setPriority(NotificationCompat.PRIORITY_MAX);

                //Targetintent
                Intent targetIntent = new Intent(this, LocationService.class);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                // Notify
                startForeground(NOTIFICATION_ID,mBuilder.build());
            } catch (Exception e) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor spe = sp.edit();
                spe.putInt("com.torradex.driver.service.Err", 4);
                spe.putInt("com.torradex.driver.service.ErrCode", 0);
                spe.putLong("com.torradex.driver.service.date", 0);
                spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
                spe.commit();
            }
        }
    }

    public void okNotification() {
        try {
            initNotification();
            // Posts only on a change from fail, or from cleared flags, to ok. Repeated successful
            // sends leave the notification as it is.
            if (!bOkNotification) {
                bOkNotification = true;
                bFailNotification = false;

                final int NOTIFICATION_ID = 1;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                String title = sharedPref.getString("com.torradex.driver.service.notificationtitle", "");
                String text = sharedPref.getString("com.torradex.driver.service.notificationtext", "");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, BuildConfig.APPLICATION_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOngoing(true)
                        .setSmallIcon(getIconResId("notification"))
                        .setPriority(NotificationCompat.PRIORITY_MAX);

                //Targetintent
                Intent targetIntent = new Intent(this, LocationService.class);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                // Notify
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        } catch (Exception e) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("com.torradex.driver.service.Err", 4);
            spe.putInt("com.torradex.driver.service.ErrCode", 0);
            spe.putLong("com.torradex.driver.service.date", 0);
            spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
            spe.commit();
        }
    }

    public void failNotification() {
        try {
            initNotification();
            if (!bFailNotification) {
                // Removes the current notification before the fail version, with its own text and
                // icon, is posted under the same id.
                mNotificationManager.cancelAll();

                bFailNotification = true;
                bOkNotification = false;

                final int NOTIFICATION_ID = 1;

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                String title = sharedPref.getString("com.torradex.driver.service.notificationtitle", "");
                String text = sharedPref.getString("com.torradex.driver.service.notificationtextfail", "");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, BuildConfig.APPLICATION_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setOngoing(true)
                        .setSmallIcon(getIconResId("notificationfail"))
                        .setPriority(NotificationCompat.PRIORITY_MAX);

                //Targetintent
                Intent targetIntent = new Intent(this, LocationService.class);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);

                // Notify
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        } catch (Exception e) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("com.torradex.driver.service.Err", 4);
            spe.putInt("com.torradex.driver.service.ErrCode", 0);
            spe.putLong("com.torradex.driver.service.date", 0);
            spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
            spe.commit();
        }
    }

    /**
     * Looks the icon up by name among this package's mipmap resources. Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    private int getIconResId(String icon){
        Resources res = getResources();
        String pkgName = getPackageName();

        return res.getIdentifier(icon, "mipmap", pkgName);
    }

    /**
     * Location permission is assumed to be granted already. A SecurityException from
     * requestLocationUpdates lands in the catch and is stored as Err 8.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates(final long mTimeOut) {
        try {
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Only the last location of a batch survives, because each one overwrites the
                    // same keys.
                    if (locationResult != null) {
                        for (Location location : locationResult.getLocations()) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                            SharedPreferences.Editor spe = sharedPref.edit();
                            // Stored as float because SharedPreferences has no double type. At
                            // latitude 52.52 a float step is 2^-18 degrees, about 3.8e-6 degrees
                            // or 0.4 m.
                            spe.putFloat("com.torradex.driver.service.lat", (float) location.getLatitude());
                            spe.putFloat("com.torradex.driver.service.lon", (float) location.getLongitude());
                            spe.commit();
                        }
                    }
                }
            };

            LocationRequest mLocationRequest = new LocationRequest();

            mLocationRequest.setInterval(mTimeOut);
            // With the default mTimeOut of 180000 ms, updates are requested every 180 s and
            // accepted at most every 90 s.
            mLocationRequest.setFastestInterval(mTimeOut / 2);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            LocationSettingsRequest locationSettingsRequest = builder.build();

            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            settingsClient.checkLocationSettings(locationSettingsRequest);

            // Results are delivered on the main looper, so the callback writes preferences on the
            // main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("com.torradex.driver.service.Err", 8);
            spe.putInt("com.torradex.driver.service.ErrCode", 0);
            spe.putLong("com.torradex.driver.service.date", 0);
            spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
            spe.commit();
        }
    }

    /**
     * A null mFusedLocationClient means tracking is not running. The first call starts it, and
     * later calls only report the stored status. onTimerDisabled clears the client so that the
     * next call starts tracking again.
     */
    @Override
    protected JSONObject doWork() {
            if (mFusedLocationClient == null) {
                mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                try {
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // Last known location received, store it in the preferences
                                    if (location != null) {
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                                        SharedPreferences.Editor spe = sharedPref.edit();
                                        spe.putFloat("com.torradex.driver.service.lat", (float) location.getLatitude());
                                        spe.putFloat("com.torradex.driver.service.lon", (float) location.getLongitude());
                                        spe.commit();
                                    } else {
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                                        SharedPreferences.Editor spe = sp.edit();
                                        spe.putInt("com.torradex.driver.service.Err", 2);
                                        spe.putInt("com.torradex.driver.service.ErrCode", 0);
                                        spe.putLong("com.torradex.driver.service.date", 0);
                                        spe.commit();

                                    }
                                }
                            })

                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                                    SharedPreferences.Editor spe = sp.edit();
                                    spe.putInt("com.torradex.driver.service.Err", 2);
                                    spe.putInt("com.torradex.driver.service.ErrCode", 0);
                                    spe.putLong("com.torradex.driver.service.date", 0);
                                    spe.commit();
                                }
                            });
                } catch (Exception e) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putInt("com.torradex.driver.service.Err", 6);
                    spe.putInt("com.torradex.driver.service.ErrCode", 0);
                    spe.putLong("com.torradex.driver.service.date", 0);
                    spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
                    spe.commit();
                }
                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                    // mTimeOut is in milliseconds. Without a "Timer" value from setConfig it is 3
                    // minutes (1000 * 60 * 3 = 180000).
                    long mTimeOut = sharedPref.getLong("com.torradex.driver.service.mTimeOut", 1000 * 60 * 3);
                    startLocationUpdates(mTimeOut);

                    mTimer = new Timer();
                    mSendTimerTask = new sendTimerTask(this);
                    // The first send runs after 2 s, then every mTimeOut ms on the Timer's own
                    // thread, which keeps sendTimerTask's network I/O off the main thread. That
                    // first send may find no coordinates yet, and then it sends nothing.
                    mTimer.schedule(mSendTimerTask, 2000, mTimeOut);

                    // Acquired only after the timer is scheduled. If anything above throws, Err 7
                    // is stored and no wake lock is taken.
                    setWakelock();
                } catch (Exception e) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LocationService.this);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putInt("com.torradex.driver.service.Err", 7);
                    spe.putInt("com.torradex.driver.service.ErrCode", 0);
                    spe.putLong("com.torradex.driver.service.date", 0);
                    spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
                    spe.commit();
                }
            }

            // Date is the time in ms of the last HTTP 200 response. It is 0 after any failure or
            // after setConfig.
            JSONObject result = new JSONObject();

            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                long date = sp.getLong("com.torradex.driver.service.date", 0);
                int Err = sp.getInt("com.torradex.driver.service.Err", 0);
                int ErrCode = sp.getInt("com.torradex.driver.service.ErrCode", 0);
                String errMessage = sp.getString("com.torradex.driver.service.errMessage", "");
                if (date != 0) {
                    result.put("Date", date);
                } else {
                    result.put("Date", 0);
                }
                result.put("Err", Err);
                result.put("ErrCode", ErrCode);
                result.put("errMessage", errMessage);
            } catch (JSONException e) {
            }

            return result;
        }

    @Override
    protected JSONObject getConfig() {
        return null;
    }

    /**
     * Keys missing from config keep their stored values. Every call clears the coordinates and the
     * status, whatever the config contains.
     */
    @Override
    protected void setConfig(JSONObject config) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor spe = sp.edit();
            if (config.has("URL"))
                spe.putString("com.torradex.driver.service.mURL",config.getString("URL"));

            if (config.has("Timer"))
                spe.putLong("com.torradex.driver.service.mTimeOut", config.getLong("Timer"));

            if (config.has("notificationtitle"))
                spe.putString("com.torradex.driver.service.notificationtitle",config.getString("notificationtitle"));

            if (config.has("notificationtext"))
                spe.putString("com.torradex.driver.service.notificationtext",config.getString("notificationtext"));

            if (config.has("notificationtextfail"))
                spe.putString("com.torradex.driver.service.notificationtextfail",config.getString("notificationtextfail"));

            // Zero coordinates make sendTimerTask skip sending until a new fix is stored.
            spe.putFloat("com.torradex.driver.service.lat", 0);
            spe.putFloat("com.torradex.driver.service.lon", 0);

            spe.putLong("com.torradex.driver.service.date", 0);
            spe.putInt("com.torradex.driver.service.Err", 0);
            spe.putInt("com.torradex.driver.service.ErrCode", 0);
            spe.putString("com.torradex.driver.service.errMessage", "");

            spe.commit();
        } catch (JSONException e){
        }

    }

    @Override
    protected JSONObject initialiseLatestResult() {
        return null;
    }

    @Override
    protected void onTimerEnabled() {
    }

    /**
     * Stops the timer, the location updates, the notifications and the wake lock. Clearing
     * mFusedLocationClient lets the next doWork start tracking again.
     */
    @Override
    protected void onTimerDisabled() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            mFusedLocationClient = null;
        }

        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
            mNotificationManager = null;
            binitNotification = false;
            bFailNotification = false;
            bOkNotification = false;
        }

        releaseWakelock();
    }

}
