package com.google.android.gms.location;

/** Stand-in for Play services' settings request: the requests whose settings are to be checked. */
public class LocationSettingsRequest {

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
