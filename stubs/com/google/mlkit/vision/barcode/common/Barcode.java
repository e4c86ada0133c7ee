// Stand-in for ML Kit's Barcode (com.google.mlkit.vision.barcode.common), written from the project's caller: one decoded code and its text.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }

    @Override
    public String toString() {
        return "Barcode(" + rawValue + ")";
    }
}
