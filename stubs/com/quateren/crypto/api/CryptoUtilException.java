/*
 * Stand-in for the maker's crypto library, which can't be had: its checked exception with an error code.
 */
package com.quateren.crypto.api;

public class CryptoUtilException extends Exception {
    /** The code callers read as "key label not found". */
    public static final String KEY_LABEL_NOT_FOUND = "0426011507";

    private final String errorCode;

    public CryptoUtilException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public CryptoUtilException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
