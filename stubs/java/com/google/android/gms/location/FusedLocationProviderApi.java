// Stand-in for Google Play services location (play-services-location): the fused provider, here fed by
// Android's LocationManager (GPS and network providers for PRIORITY_HIGH_ACCURACY, network otherwise).
// A last-known fix younger than the request's interval is delivered first.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public class FusedLocationProviderApi {
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= request.numUpdates || !client.isConnected()) return;
                if (++delivered >= request.numUpdates) client.unregisterLocationListener(this);
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        LocationManager manager = client.registerLocationListener(forwarder);
        List<String> providers = new ArrayList<>();
        if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.retainAll(manager.getAllProviders());
        Location newest = null;
        for (String provider : providers) {
            // Updates are asked for at fastestInterval, not interval, so with the defaults fixes
            // may come about every 10 minutes rather than hourly; the fused provider aims at
            // interval and only goes as fast as fastestInterval when fixes turn up sooner anyway.
            manager.requestLocationUpdates(provider, request.fastestInterval, 0f, forwarder, Looper.getMainLooper());
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getTime() > newest.getTime())) newest = last;
        }
        if (newest != null && System.currentTimeMillis() - newest.getTime() <= request.interval) {
            final Location fix = newest;
            new Handler(Looper.getMainLooper()).post(() -> forwarder.onLocationChanged(fix));
        }
    }
}
