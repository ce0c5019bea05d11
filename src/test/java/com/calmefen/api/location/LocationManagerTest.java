/*
 * Tests the location manager singleton after the API is initialised with the application context.
 * With location enabled, the position bundle must hold latitude and longitude keys and the address
 * must not be empty. A mode that is set must read back unchanged, and disabling must report
 * LOCATION_MODE_OFF. The second test checks that each failure has its own error code. With
 * location off, a position fails with poor signal and an address fails with not found. With
 * location on but no active network, an address fails with network unavailable.
 */
package com.calmefen.api.location;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.api.exception.ErrorCode;
import com.calmefen.sdk.CalmefenAPI;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void locatesWhileOnAndKeepsTheMode() throws Exception {
        CalmefenAPI.init(context);
        LocationManager location = LocationManager.getInstance();

        location.enableLocation();
        Bundle position = location.getLocation(true).get(5, SECONDS);
        assertTrue(position.containsKey("latitude") && position.containsKey("longitude"));
        assertFalse(location.getAddress(true).get(5, SECONDS).isEmpty());

        location.setLocationMode(LocationManager.LOCATION_MODE_BATTERY_SAVING);
        // Disabling overrides the mode set just before, so OFF is reported instead of
        // BATTERY_SAVING.
        assertEquals(LocationManager.LOCATION_MODE_BATTERY_SAVING, location.getCurrentLocationMode());
        location.disableLocation();
        assertEquals(LocationManager.LOCATION_MODE_OFF, location.getCurrentLocationMode());
    }

    @Test
    public void anEmptyLocationOrAddressAndNoNetworkHaveTheirOwnCodes() throws Exception {
        CalmefenAPI.init(context);
        LocationManager location = LocationManager.getInstance();

        location.disableLocation();
        assertCode(ErrorCode.LOCATION_POOR_GNSS_SIGNAL, location.getLocation(false));
        assertCode(ErrorCode.LOCATION_ADDRESS_NOT_FOUND, location.getAddress(false));

        // A null active network makes the device look offline. Location is turned back on next, so
        // the address failure can only come from the missing network and not from location being
        // off.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        location.enableLocation();
        assertCode(ErrorCode.LOCATION_NETWORK_UNAVAILABLE, location.getAddress(false));
    }

    /**
     * Waits up to five seconds, requires the future to fail, and compares the error code carried
     * by the failure's cause.
     */
    private static void assertCode(ErrorCode code, CompletableFuture<?> future) {
        ExecutionException failure = assertThrows(ExecutionException.class, () -> future.get(5, SECONDS));
        assertEquals(code, ((CalmeFenException) failure.getCause()).getErrorCode());
    }
}
