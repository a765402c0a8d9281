package com.google.android.gms.location;

/**
 * Stand-in for Play services' location request. The stand-in client always asks the GPS provider,
 * so only the interval is used: LocationManager takes no fastest interval or priority.
 */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public void setInterval(long millis) {
        interval = millis;
    }

    public void setFastestInterval(long millis) {
    }

    public void setPriority(int priority) {
    }
}
