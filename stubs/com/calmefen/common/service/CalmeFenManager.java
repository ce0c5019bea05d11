// Stand-in for the payment terminal's system service (com.calmefen.common.service.CalmeFenManager): a plain device that answers from the platform and its own location state (a fixed position and its address).
package com.calmefen.common.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

/**
 * The device answers its identity from Build, Settings and the platform's telephony and Wi-Fi
 * services. Its location starts off; while it is on, it reports one fixed position and that
 * position's address.
 */
public class CalmeFenManager {
    /** The version of this service's interface. */
    private static final String API_VERSION = "1.0";
    private static final double LATITUDE = 40.4168;
    private static final double LONGITUDE = -3.7038;
    private static final String ADDRESS = "Puerta del Sol, 28013 Madrid, Spain";

    private final Context context;
    private volatile boolean locationOn;
    /** The mode that location has while it is on. */
    private volatile int locationMode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

    public CalmeFenManager(Context context) {
        this.context = context;
    }

    /**
     * "sim_count" and, per slot in use (two at most), "simN_imei"; "sim1_imsi" is the default
     * subscription's IMSI. Reading them needs the phone-state permission, as on the platform.
     */
    public Bundle getSimInfo() {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        int count = telephony.getActiveModemCount();
        Bundle info = new Bundle();
        info.putInt("sim_count", count);
        for (int slot = 0; slot < Math.min(count, 2); slot++) {
            info.putString("sim" + (slot + 1) + "_imei", telephony.getImei(slot));
        }
        if (count > 0) {
            info.putString("sim1_imsi", telephony.getSubscriberId());
        }
        return info;
    }

    public String getApiVersion() {
        return API_VERSION;
    }

    public String getSerialNumber() {
        return Build.getSerial();
    }

    public String getKernelVersion() {
        return System.getProperty("os.version");
    }

    public String getBasebandVersion() {
        return Build.getRadioVersion();
    }

    public String getCustomBuildVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    /** Milliseconds since boot. */
    public long getUpTime() {
        return SystemClock.elapsedRealtime();
    }

    public String getWifiMacAddress() {
        return wifiInfo().getMacAddress();
    }

    public String getBluetoothAddress() {
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    public String getIpAddress() {
        return Formatter.formatIpAddress(wifiInfo().getIpAddress());
    }

    /** Whether the terminal has scanner hardware: this one has none. */
    public boolean getScannerEx() {
        return false;
    }

    public void enableLocation() {
        locationOn = true;
    }

    public void disableLocation() {
        locationOn = false;
    }

    /** LOCATION_MODE_OFF turns location off; any other mode turns it on in that mode. */
    public void setLocationMode(int mode) {
        if (mode == Settings.Secure.LOCATION_MODE_OFF) {
            locationOn = false;
        } else {
            locationMode = mode;
            locationOn = true;
        }
    }

    public int getCurrentLocationMode() {
        return locationOn ? locationMode : Settings.Secure.LOCATION_MODE_OFF;
    }

    /** "latitude" and "longitude" of the fixed position while location is on, else an empty bundle. */
    public Bundle getLocation(boolean isActive) {
        Bundle location = new Bundle();
        if (locationOn) {
            location.putDouble("latitude", LATITUDE);
            location.putDouble("longitude", LONGITUDE);
        }
        return location;
    }

    /**
     * The address of the fixed position while location is on: null when no network is connected
     * (no geocoding), empty when location is off (no position to look up).
     */
    public String getAddress(boolean isActive) {
        if (!locationOn) {
            return "";
        }
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return null;
        }
        return ADDRESS;
    }

    private WifiInfo wifiInfo() {
        return context.getSystemService(WifiManager.class).getConnectionInfo();
    }
}
