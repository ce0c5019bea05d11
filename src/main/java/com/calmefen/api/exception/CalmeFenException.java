/*
 * Checked exception that keeps its ErrorCode for callers and builds its message as code, colon,
 * message, for example 1001: The terminal's system service cannot be reached.
 */
package com.calmefen.api.exception;

/**
 * A failure of the terminal SDK, carrying the ErrorCode that tells which one.
 */
public class CalmeFenException extends Exception {
    private final ErrorCode errorCode;

    public CalmeFenException(ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
