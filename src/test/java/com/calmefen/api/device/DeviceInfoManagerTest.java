/*
 * Checks that the device-information future gathers its fields from the SIM, the device build and
 * the battery. The first test configures two modems with their IMEIs, a subscriber id and a
 * battery capacity on Robolectric's shadow services, initialises the API with the application
 * context, and waits up to five seconds for the result. The second test takes away the phone-state
 * permission and expects the future to fail. The failure is an ExecutionException whose cause
 * carries DEVICE_INFO_BUILD_ERROR.
 */
package com.calmefen.api.device;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.api.exception.ErrorCode;
import com.calmefen.sdk.CalmefenAPI;

import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow behind the application's TelephonyManager, so whatever the test sets on it is
     * what the code under test reads.
     */
    private final ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));

    @Test
    public void collectsTheSimLocalAndServiceParts() throws Exception {
        // With two modems, slot 0 feeds the Sim1 getters and slot 1 the Sim2 getters, as the
        // assertions below pair them.
        telephony.setActiveModemCount(2);
        telephony.setImei(0, "490154203237518");
        telephony.setImei(1, "356938035643809");
        telephony.setSubscriberId("214070123456789");
        // A capacity of 87 must come back formatted as the string "87%".
        shadowOf(context.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87);
        // Runs after every shadow is set up, and before the manager's singleton is used.
        CalmefenAPI.init(context);

        // The timeout turns a future that never completes into a test failure instead of a hang.
        DeviceInfo info = DeviceInfoManager.getInstance().getDeviceInformation().get(5, SECONDS);

        assertEquals(2, info.getSimCount());
        assertEquals("490154203237518", info.getSim1Imei());
        assertEquals("356938035643809", info.getSim2Imei());
        assertEquals("214070123456789", info.getSim1Imsi());
        assertEquals(Build.VERSION.RELEASE, info.getAndroidVersion());
        assertEquals(Build.MODEL, info.getModel());
        assertEquals("87%", info.getBatteryLevel());
        assertEquals(Build.VERSION.INCREMENTAL, info.getCustomBuildVersion());
    }

    @Test
    public void aPartThatFailsFailsTheWholeBuild() throws Exception {
        telephony.setReadPhoneStatePermission(false);
        CalmefenAPI.init(context);

        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> DeviceInfoManager.getInstance().getDeviceInformation().get(5, SECONDS));

        // The cause is cast to the SDK's exception type, so a failure of any other type also fails
        // the test.
        assertEquals(ErrorCode.DEVICE_INFO_BUILD_ERROR, ((CalmeFenException) failure.getCause()).getErrorCode());
    }
}
