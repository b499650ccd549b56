// Stand-in for Google Play services (play-services-base): a client "connected" to Android's LocationManager
// (no Play services host exists here). connect() reports onConnected on the main looper; disconnect()
// stops the location updates requested through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<LocationListener> locationListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        if (connecting || locationManager != null) return;
        connecting = true;
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mainHandler.post(() -> {
            if (!connecting) return;
            connecting = false;
            if (manager == null) {
                for (OnConnectionFailedListener l : failedListeners) l.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
                return;
            }
            locationManager = manager;
            for (ConnectionCallbacks c : callbacks) c.onConnected(null);
        });
    }

    public void disconnect() {
        if (locationManager != null) {
            for (LocationListener l : locationListeners) locationManager.removeUpdates(l);
        }
        locationListeners.clear();
        locationManager = null;
        connecting = false;
    }

    public boolean isConnected() {
        return locationManager != null;
    }

    /** For the location stand-in: the manager of a connected client, remembering listeners to drop on disconnect. */
    public LocationManager registerLocationListener(LocationListener listener) {
        if (locationManager == null) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        locationListeners.add(listener);
        return locationManager;
    }

    public void unregisterLocationListener(LocationListener listener) {
        if (locationManager != null) locationManager.removeUpdates(listener);
        locationListeners.remove(listener);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API is ignored here, while the Play services builder records each added API and will
         * not build a client without one.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
