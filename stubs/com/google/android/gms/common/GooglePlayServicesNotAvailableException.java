/*
 * Stand-in for Google Play services' exception of the same name, which no registry serves as a plain jar.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    /**
     * Play services' constructor takes an int error code, not a message.
     */
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
