package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services location: no Google Play services app runs here, so the clients
 * hand on to Android's LocationManager (GPS provider).
 */
public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
