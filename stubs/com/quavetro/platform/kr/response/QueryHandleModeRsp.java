// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

/** The device's current handle mode (0x80 touch mapping, 0x81 mapping set-up, 0x82 test, 0x84 gamepad). */
public class QueryHandleModeRsp extends BaseRsp {
    private final int mode;

    public QueryHandleModeRsp(int mode) { this.mode = mode; }

    public int getMode() { return mode; }

    @Override
    public String toString() { return "QueryHandleModeRsp(mode=" + mode + ")"; }
}
