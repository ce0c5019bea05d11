/*
 * Controls location through the CalmeFenManager service: it switches location on or off, sets and
 * reads the mode, and fetches a fix or an address. The enable, disable and mode methods call the
 * service directly and let its CalmeFenException propagate. getLocation and getAddress instead run
 * the service call on the common pool and report every outcome through the returned future,
 * mapping each kind of failure to its own ErrorCode. One instance is held in a static field.
 */
package com.calmefen.api.location;

import android.os.Bundle;
import android.provider.Settings;

import com.calmefen.api.common.CalmeFenManagerApi;
import com.calmefen.api.exception.ErrorCode;
import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.api.utils.MobiLog;
import com.calmefen.api.utils.SingletonUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class LocationManager {
    private static final String TAG = "LocationManager";

    /**
     * These re-export the platform's Settings.Secure mode values, so callers can pass them to
     * setLocationMode and compare them with getCurrentLocationMode results without importing
     * Settings.
     */
    public static final int LOCATION_MODE_OFF = Settings.Secure.LOCATION_MODE_OFF;
    public static final int LOCATION_MODE_SENSORS_ONLY = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
    public static final int LOCATION_MODE_BATTERY_SAVING = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
    public static final int LOCATION_MODE_HIGH_ACCURACY = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

    /**
     * Assigned once at class initialization; the constructor's check passes only while this field
     * is still null.
     */
    private static volatile LocationManager instance =
            SingletonUtil.getInstance(LocationManager.class, LocationManager::new);

    /**
     * Singleton
     */
    private LocationManager() {
        if (instance != null) {
            throw new RuntimeException("Please use getInstance() method to get the single instance.");
        }
    }

    public static LocationManager getInstance() {
        return instance;
    }

    /**
     * enable location
     */
    public void enableLocation() throws CalmeFenException {
        CalmeFenManagerApi.getService().enableLocation();
    }

    /**
     * disable location
     */
    public void disableLocation() throws CalmeFenException {
        CalmeFenManagerApi.getService().disableLocation();
    }

    /**
     * get location
     */
    public CompletableFuture<Bundle> getLocation(boolean isActive) throws CalmeFenException {
        // Failures appear only through the future, as a CompletionException wrapping a
        // CalmeFenException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // isActive goes to the service unchanged and is also included in both log lines.
                Bundle result = CalmeFenManagerApi.getService().getLocation(isActive);
                MobiLog.i(TAG, String.format("Location retrieved successfully - Active request: %b", isActive));

                if (result.isEmpty()) {
                    MobiLog.e(TAG, "Location bundle is empty - Poor GNSS signal");
                    // A CompletionException is not a CalmeFenException, so this one passes the
                    // catch below and callers see LOCATION_POOR_GNSS_SIGNAL. Only service failures
                    // are turned into LOCATION_GET_ERROR.
                    throw new CompletionException(new CalmeFenException(ErrorCode.LOCATION_POOR_GNSS_SIGNAL));
                }
                return result;

            } catch (CalmeFenException e) {
                MobiLog.e(TAG, String.format("Failed to get location (Active: %b): %s", isActive, e.getMessage()));
                // Any CalmeFenException from getService or from the service call becomes
                // LOCATION_GET_ERROR, and its original code is lost.
                throw new CompletionException(new CalmeFenException(ErrorCode.LOCATION_GET_ERROR));
            }
        });
    }

    /**
     * get address
     */
    public CompletableFuture<String> getAddress(boolean isActive) throws CalmeFenException {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // There are three outcomes: a null string maps to LOCATION_NETWORK_UNAVAILABLE, an
                // empty string to LOCATION_ADDRESS_NOT_FOUND, and a service exception to
                // LOCATION_GET_ERROR. The first two escape the catch below because they are
                // CompletionExceptions.
                String result = CalmeFenManagerApi.getService().getAddress(isActive);

                if (result == null) {
                    MobiLog.e(TAG, "Network unavailable for geocoding");
                    throw new CompletionException(new CalmeFenException(ErrorCode.LOCATION_NETWORK_UNAVAILABLE));
                }
                if (result.isEmpty()) {
                    MobiLog.e(TAG, "Address string is empty");
                    throw new CompletionException(new CalmeFenException(ErrorCode.LOCATION_ADDRESS_NOT_FOUND));
                }
                return result;

            } catch (CalmeFenException e) {
                MobiLog.e(TAG, String.format("Failed to get address (Active: %b): %s", isActive, e.getMessage()));
                throw new CompletionException(new CalmeFenException(ErrorCode.LOCATION_GET_ERROR));
            }
        });
    }

    /**
     * set location mode
     */
    public void setLocationMode(int locationMode) throws CalmeFenException {
        // The value is passed to the service as given, with no check here against the
        // LOCATION_MODE_* constants.
        CalmeFenManagerApi.getService().setLocationMode(locationMode);
    }

    /**
     * get location mode
     */
    public int getCurrentLocationMode() throws CalmeFenException {
        return CalmeFenManagerApi.getService().getCurrentLocationMode();
    }

}
