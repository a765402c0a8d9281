package com.google.android.gms.location;

/** Stand-in for Play services' location callback: receives the fixes that a client requested. */
public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
