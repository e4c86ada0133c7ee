// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.model;

/** Whether the two sticks are swapped. */
public class ExchangeRocker {
    private final boolean rocker;

    public ExchangeRocker(boolean rocker) { this.rocker = rocker; }

    public boolean isRocker() { return rocker; }

    @Override
    public String toString() { return "ExchangeRocker(" + rocker + ")"; }
}
