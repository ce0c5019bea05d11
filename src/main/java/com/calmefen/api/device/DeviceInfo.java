/*
 * Immutable holder of one device snapshot. The package-private constructor copies every field of a
 * DeviceInfoBuilder, so builder.build() is the only way to create one, and the getters return the
 * copied values unchanged. Fields the builder never set stay null, 0 or false. A caller therefore
 * cannot tell an unset value from a real zero or false.
 */
package com.calmefen.api.device;

/**
 * The device information that DeviceInfoManager.getDeviceInformation() completes with. Instances
 * come from DeviceInfoBuilder.build() and do not change.
 */
public class DeviceInfo {
    private final String androidVersion;
    private final String buildNumber;
    private final String model;
    private final String batteryLevel;
    private final String apiVersion;
    private final String serialNumber;
    private final String kernelVersion;
    private final String basebandVersion;
    private final String customBuildVersion;
    private final long upTime;
    private final String wifiMacAddress;
    private final String bluetoothAddress;
    private final String ipAddress;
    private final boolean scannerHardwareExist;
    private final int simCount;
    private final String sim1Imei;
    private final String sim2Imei;
    private final String sim1Imsi;
    private final String sim2Imsi;

    /**
     * Package-private, so only code in this package, such as DeviceInfoBuilder.build, creates
     * instances. It copies the builder's fields at this moment, so setter calls made later on the
     * same builder do not reach a DeviceInfo that is already built.
     */
    DeviceInfo(DeviceInfoBuilder builder) {
        this.androidVersion = builder.androidVersion;
        this.buildNumber = builder.buildNumber;
        this.model = builder.model;
        this.batteryLevel = builder.batteryLevel;
        this.apiVersion = builder.apiVersion;
        this.serialNumber = builder.serialNumber;
        this.kernelVersion = builder.kernelVersion;
        this.basebandVersion = builder.basebandVersion;
        this.customBuildVersion = builder.customBuildVersion;
        this.upTime = builder.upTime;
        this.wifiMacAddress = builder.wifiMacAddress;
        this.bluetoothAddress = builder.bluetoothAddress;
        this.ipAddress = builder.ipAddress;
        this.scannerHardwareExist = builder.scannerHardwareExist;
        this.simCount = builder.simCount;
        this.sim1Imei = builder.sim1Imei;
        this.sim2Imei = builder.sim2Imei;
        this.sim1Imsi = builder.sim1Imsi;
        this.sim2Imsi = builder.sim2Imsi;
    }

    public String getAndroidVersion() { return androidVersion; }
    public String getBuildNumber() { return buildNumber; }
    public String getModel() { return model; }
    public String getBatteryLevel() { return batteryLevel; }
    public String getApiVersion() { return apiVersion; }
    public String getSerialNumber() { return serialNumber; }
    public String getKernelVersion() { return kernelVersion; }
    public String getBasebandVersion() { return basebandVersion; }
    public String getCustomBuildVersion() { return customBuildVersion; }
    /** Milliseconds since the terminal booted. */
    public long getUpTime() { return upTime; }
    public String getWifiMacAddress() { return wifiMacAddress; }
    public String getBluetoothAddress() { return bluetoothAddress; }
    public String getIpAddress() { return ipAddress; }
    /**
     * True only when the builder was told that scanner hardware is present; false also when it was
     * never set.
     */
    public boolean isScannerHardwareExist() { return scannerHardwareExist; }
    /**
     * The count exactly as given to the builder, or 0 when unset. The sim1 and sim2 getters below
     * return their values whatever this count is.
     */
    public int getSimCount() { return simCount; }
    public String getSim1Imei() { return sim1Imei; }
    public String getSim2Imei() { return sim2Imei; }
    public String getSim1Imsi() { return sim1Imsi; }
    public String getSim2Imsi() { return sim2Imsi; }
}
