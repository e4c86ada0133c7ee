package com.dorravo.sdk;

public final class R {
    private R() {
    }
}
