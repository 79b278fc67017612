/*
 * Stand-in for the sign-in platform SDK's error (com.mobage.android.Error), which no registry serves.
 */
package com.mobage.android;

public class Error {
    private final int code;
    private final String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
