// Stand-in for Google Play services' LocationSettingsStatusCodes: the status codes a failed settings check carries.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
