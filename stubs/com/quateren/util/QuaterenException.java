/*
 * Stand-in for the maker's utility library, which can't be had: the checked exception with an error
 * code and message that the library's callers use. Only the members the project calls.
 */
package com.quateren.util;

public class QuaterenException extends Exception {
    private final String errorCode;
    private final String errorMessage;

    public QuaterenException(String errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public QuaterenException(String errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public QuaterenException(String errorMessage) {
        this("", errorMessage, null);
    }

    public QuaterenException(Throwable cause) {
        this("", cause == null ? null : cause.getMessage(), cause);
    }

    public QuaterenException(String errorMessage, Throwable cause) {
        this("", errorMessage, cause);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
