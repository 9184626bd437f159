/*
 * Turns location updates into an on-screen text tag stored in service.deviceTag, and signals each
 * change with status broadcast 26. A fix is formatted as latitude, longitude and speed in km/h or
 * mph. Provider enable, disable and status changes replace the tag with waiting or no-GPS text.
 * lastLocation holds the newest fix and is cleared when the provider is turned on or off.
 */
package app.ui.handlers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.gallalio.android.usbdualcamera.USBCameraService;
import com.gallalio.android.usbdualcamerapro.R;

public final class GpsLocationListener implements LocationListener {
    public Location lastLocation;
    public final USBCameraService service;

    public GpsLocationListener(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final void onLocationChanged(Location location) {
        this.lastLocation = location;
        USBCameraService service = this.service;
        // With the display option off, the listener unregisters itself on the next fix.
        // lastLocation still keeps that fix.
        if (!service.displayGpsLocation) {
            service.locationManager.removeUpdates(this);
            return;
        }

        // speed is reported in m/s
        if (service.speedInKmh) {
            // 1 m/s is 3.6 km/h, so 10 m/s shows as 36 km/h.
            service.deviceTag = service.getString(R.string.osd_location_kmh, Double.valueOf(location.getLatitude()),
                    Double.valueOf(location.getLongitude()), Float.valueOf(location.getSpeed() * 3.6F));
        } else {
            // 1 m/s is about 2.2369 mph, so 10 m/s shows as about 22.4 mph.
            service.deviceTag = service.getString(R.string.osd_location_mph, Double.valueOf(location.getLatitude()),
                    Double.valueOf(location.getLongitude()), Float.valueOf(location.getSpeed() * 2.2369363F));
        }
        service.sendStatusBroadcast(26, -1);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        USBCameraService service = this.service;
        service.deviceTag = service.getString(R.string.osd_no_gps);
        this.lastLocation = null;
        service.sendStatusBroadcast(26, -1);
    }

    @Override
    public final void onProviderEnabled(String provider) {
        USBCameraService service = this.service;
        service.deviceTag = service.getString(R.string.osd_gps_waiting);
        this.lastLocation = null;
        service.sendStatusBroadcast(26, -1);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // 2 is LocationProvider.AVAILABLE. Any other status shows the waiting text but leaves
        // lastLocation as it is.
        if (status != 2) {
            USBCameraService service = this.service;
            service.deviceTag = service.getString(R.string.osd_gps_waiting);
            service.sendStatusBroadcast(26, -1);
        }

    }
}
