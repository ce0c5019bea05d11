/*
 * Mutable staging object for DeviceInfo. Each setter stores one value and returns the builder so
 * calls can chain, and build() copies the current values into a new DeviceInfo. The fields are
 * package-private so DeviceInfo's constructor can read them directly. Nothing is checked or
 * defaulted here: unset fields pass through as null, 0 or false. build can be called more than
 * once, and each call captures the values of that moment.
 */
package com.calmefen.api.device;

/**
 * Collects the fields that DeviceInfoManager reads from the SIM, the device itself and the
 * terminal's service, then builds the DeviceInfo that carries them. Each group is set by a
 * different task, so no two tasks write the same field.
 */
public class DeviceInfoBuilder {
    /**
     * Package-private so DeviceInfo's constructor can copy them without getters; only code in this
     * package can reach them directly.
     */
    String androidVersion;
    String buildNumber;
    String model;
    String batteryLevel;
    String apiVersion;
    String serialNumber;
    String kernelVersion;
    String basebandVersion;
    String customBuildVersion;
    long upTime;
    String wifiMacAddress;
    String bluetoothAddress;
    String ipAddress;
    boolean scannerHardwareExist;
    /**
     * Plain int with no range check; whatever count is set is carried into DeviceInfo as it is.
     */
    int simCount;
    String sim1Imei;
    String sim2Imei;
    String sim1Imsi;
    String sim2Imsi;

    /**
     * Each setter overwrites any earlier value and returns this, so a chain such as
     * setModel(m).setSimCount(2).build() works in one expression.
     */
    public DeviceInfoBuilder setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion; return this;
    }

    public DeviceInfoBuilder setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber; return this;
    }

    public DeviceInfoBuilder setModel(String model) {
        this.model = model; return this;
    }

    public DeviceInfoBuilder setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel; return this;
    }

    public DeviceInfoBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion; return this;
    }

    public DeviceInfoBuilder setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber; return this;
    }

    public DeviceInfoBuilder setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion; return this;
    }

    public DeviceInfoBuilder setBasebandVersion(String basebandVersion) {
        this.basebandVersion = basebandVersion; return this;
    }

    public DeviceInfoBuilder setCustomBuildVersion(String customBuildVersion) {
        this.customBuildVersion = customBuildVersion; return this;
    }

    public DeviceInfoBuilder setUpTime(long upTime) {
        this.upTime = upTime; return this;
    }

    public DeviceInfoBuilder setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress; return this;
    }

    public DeviceInfoBuilder setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress; return this;
    }

    public DeviceInfoBuilder setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress; return this;
    }

    public DeviceInfoBuilder setScannerHardwareExist(boolean scannerHardwareExist) {
        this.scannerHardwareExist = scannerHardwareExist; return this;
    }

    public DeviceInfoBuilder setSimCount(int simCount) {
        this.simCount = simCount; return this;
    }

    public DeviceInfoBuilder setSim1Imei(String sim1Imei) {
        this.sim1Imei = sim1Imei; return this;
    }

    public DeviceInfoBuilder setSim2Imei(String sim2Imei) {
        this.sim2Imei = sim2Imei; return this;
    }

    public DeviceInfoBuilder setSim1Imsi(String sim1Imsi) {
        this.sim1Imsi = sim1Imsi; return this;
    }

    public DeviceInfoBuilder setSim2Imsi(String sim2Imsi) {
        this.sim2Imsi = sim2Imsi; return this;
    }

    /**
     * Creates a fresh DeviceInfo on each call from the fields as they are now, so two builds with
     * setter calls between them give two different snapshots.
     */
    public DeviceInfo build() {
        return new DeviceInfo(this);
    }
}
