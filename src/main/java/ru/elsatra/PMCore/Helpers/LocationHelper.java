package ru.elsatra.PMCore.Helpers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/** The last known position of the phone, sent with each payment. */
public class LocationHelper {
    private static final LocationHelper instance = new LocationHelper();

    public double latitude;
    public double longitude;

    public static LocationHelper getInstance() {
        return instance;
    }

    public void updateLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                latitude = last.getLatitude();
                longitude = last.getLongitude();
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: the position stays as it was
        }
    }
}
