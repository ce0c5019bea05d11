/*
 * Collects a device description asynchronously from three sources at once: platform Build fields
 * plus battery capacity, a set of values read from the CalmeFenManager service, and SIM data that
 * the service returns as a Bundle. getDeviceInformation starts the three tasks and waits for all
 * of them. It then adds the SIM fields and builds a DeviceInfo from the single builder that all
 * the tasks filled. One instance is kept in a static field, and callers reach it through
 * getInstance.
 */
package com.calmefen.api.device;

import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;

import com.calmefen.api.common.CalmeFenManagerApi;
import com.calmefen.api.exception.ErrorCode;
import com.calmefen.api.exception.CalmeFenException;
import com.calmefen.api.utils.MobiLog;
import com.calmefen.api.utils.SingletonUtil;
import com.calmefen.common.service.CalmeFenManager;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class DeviceInfoManager {
    private static final String TAG = "DeviceInfoManager";
    private static final String UNKNOWN = "unknown";

    /**
     * Created once when the class is initialized; the constructor's null check passes during this
     * first creation because the field is still unassigned at that point.
     */
    private static volatile DeviceInfoManager instance =
            SingletonUtil.getInstance(DeviceInfoManager.class, DeviceInfoManager::new);

    /**
     * Singleton
     */
    private DeviceInfoManager() {
        // Any construction after the field has been set throws here instead of producing a second
        // instance.
        if (instance != null) {
            throw new RuntimeException("Please use getInstance() method to get the single instance.");
        }
    }

    public static DeviceInfoManager getInstance() {
        return instance;
    }

    /**
     * device information
     */
    public CompletableFuture<DeviceInfo> getDeviceInformation() {
        // Runs on the common pool because no executor is given. On any failure the future
        // completes with a CompletionException wrapping a CalmeFenException coded
        // DEVICE_INFO_BUILD_ERROR.
        return CompletableFuture.supplyAsync(() -> {
            try {
                MobiLog.d(TAG, "Start getDeviceInformationAsync");

                DeviceInfoBuilder builder = new DeviceInfoBuilder();
                // The SIM task and the service task below share this one service reference.
                CalmeFenManager service = CalmeFenManagerApi.getService();

                // Runs alongside the two builder tasks; its Bundle is read only after all three
                // tasks have finished.
                CompletableFuture<Bundle> simInfoFuture = CompletableFuture.supplyAsync(() -> {
                    try {
                        return service.getSimInfo();
                    } catch (Exception e) {
                        MobiLog.e(TAG, "Error in simInfoFuture: " + e.getMessage());
                        throw new CompletionException(new CalmeFenException(ErrorCode.SIM_INFO_RETRIEVAL_ERROR));
                    }
                });

                CompletableFuture<Void> localPropertiesFuture = CompletableFuture.runAsync(() -> {
                    try {
                        builder.setAndroidVersion(getAndroidVersion())
                                .setBuildNumber(getBuildNumber())
                                .setModel(getModel())
                                .setBatteryLevel(getBatteryLevel());
                    } catch (Exception e) {
                        MobiLog.e(TAG, "Error in localPropertiesFuture: " + e.getMessage());
                        throw new CompletionException(new CalmeFenException(ErrorCode.LOCAL_PROPERTIES_ACCESS_ERROR));
                    }
                });

                CompletableFuture<Void> serviceInfoFuture = CompletableFuture.runAsync(() -> {
                    try {
                        builder.setApiVersion(service.getApiVersion())
                                .setSerialNumber(service.getSerialNumber())
                                .setKernelVersion(service.getKernelVersion())
                                .setBasebandVersion(service.getBasebandVersion())
                                .setCustomBuildVersion(service.getCustomBuildVersion())
                                .setUpTime(service.getUpTime())
                                .setWifiMacAddress(service.getWifiMacAddress())
                                .setBluetoothAddress(service.getBluetoothAddress())
                                .setIpAddress(service.getIpAddress())
                                .setScannerHardwareExist(service.getScannerEx());
                    } catch (Exception e) {
                        MobiLog.e(TAG, "Error in serviceInfoFuture: " + e.getMessage());
                        throw new CompletionException(new CalmeFenException(ErrorCode.SYSTEM_SERVICE_ACCESS_ERROR));
                    }
                });

                try {
                    // If any task failed, join throws a CompletionException, and the catch below
                    // turns it into DEVICE_INFO_BUILD_ERROR, so the task-specific codes thrown
                    // above appear only in the log text and never reach the caller.
                    CompletableFuture.allOf(simInfoFuture, localPropertiesFuture, serviceInfoFuture).join();

                    // get does not block here because allOf has already completed; it only fetches
                    // the finished value.
                    Bundle simInfo = simInfoFuture.get();
                    // When a key is missing from the Bundle, sim_count defaults to 0 and the IMEI
                    // and IMSI strings default to null.
                    builder.setSimCount(simInfo.getInt("sim_count"))
                            .setSim1Imei(simInfo.getString("sim1_imei"))
                            .setSim2Imei(simInfo.getString("sim2_imei"))
                            .setSim1Imsi(simInfo.getString("sim1_imsi"))
                            .setSim2Imsi(simInfo.getString("sim2_imsi"));

                    return builder.build();

                } catch (Exception e) {
                    MobiLog.e(TAG, "Error while combining results: " + e.getMessage());
                    throw new CompletionException(new CalmeFenException(ErrorCode.DEVICE_INFO_BUILD_ERROR));
                }
            } catch (Exception e) {
                // Catches failures that happen before the tasks start, such as getService
                // throwing, and also the CompletionException rethrown by the inner catch, which it
                // wraps again with the same code.
                MobiLog.e(TAG, "Fatal error in getDeviceInformationAsync: " + e.getMessage());
                throw new CompletionException(new CalmeFenException(ErrorCode.DEVICE_INFO_BUILD_ERROR));
            }
        });
    }

    /**
     * These Build values are static platform constants, so these getters never call the service.
     */
    private String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    private String getBuildNumber() {
        return android.os.Build.DISPLAY;
    }

    private String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * Appends a percent sign to the capacity value, so 87 becomes "87%". A CalmeFenException from
     * getBatteryService propagates into the local-properties task, which reports it as
     * LOCAL_PROPERTIES_ACCESS_ERROR.
     */
    private String getBatteryLevel() throws CalmeFenException {
        return CalmeFenManagerApi.getBatteryService().getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) + "%";
    }
}
