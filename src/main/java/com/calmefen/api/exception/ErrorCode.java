/*
 * Each constant pairs a fixed number with a message. CalmeFenException reads both through the
 * getters to form its text, and callers can branch on the constant itself or on getCode.
 */
package com.calmefen.api.exception;

/**
 * The failures that the managers report, each with a number and a message. The thousands tell
 * the area: 1xxx the terminal's system service, 2xxx device information, 3xxx location.
 */
public enum ErrorCode {
    /**
     * CalmeFenManagerApi throws this when no service or context is bound, or when the context
     * yields no BatteryManager.
     */
    SYSTEM_SERVICE_ACCESS_ERROR(1001, "The terminal's system service cannot be reached"),
    DEVICE_INFO_BUILD_ERROR(2001, "The device information could not be built"),
    SIM_INFO_RETRIEVAL_ERROR(2002, "The SIM information could not be read"),
    LOCAL_PROPERTIES_ACCESS_ERROR(2003, "The device's local properties could not be read"),
    LOCATION_GET_ERROR(3001, "The location could not be obtained"),
    LOCATION_POOR_GNSS_SIGNAL(3002, "No location: the GNSS signal is poor"),
    LOCATION_NETWORK_UNAVAILABLE(3003, "No address: the network is unavailable"),
    LOCATION_ADDRESS_NOT_FOUND(3004, "No address was found for the location");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
