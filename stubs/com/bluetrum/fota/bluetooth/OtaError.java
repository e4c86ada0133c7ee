// Stand-in for the Bluetrum FOTA library (com.bluetrum.fota), written from the project's callers: an OTA failure (callers only print it).
package com.bluetrum.fota.bluetooth;

public class OtaError {
    private final int code;
    private final String message;

    public OtaError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "OtaError{code=" + code + ", message=" + message + "}";
    }
}
