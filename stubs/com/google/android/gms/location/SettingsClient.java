package com.google.android.gms.location;

/**
 * Stand-in for Play services' settings client. Its caller ignores the result, and the GPS provider
 * that the stand-in client uses has no settings to resolve, so the check does nothing.
 */
public class SettingsClient {

    public void checkLocationSettings(LocationSettingsRequest request) {
    }
}
