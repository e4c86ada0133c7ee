// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

/** Device information: the firmware version. */
public class QueryHandleInfoRsp extends BaseRsp {
    private final String firmwareVersion;

    public QueryHandleInfoRsp(String firmwareVersion) { this.firmwareVersion = firmwareVersion; }

    public String getFirmwareVersion() { return firmwareVersion; }

    @Override
    public String toString() { return "QueryHandleInfoRsp(" + firmwareVersion + ")"; }
}
