// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.request;

import com.quavetro.platform.kr.response.BaseRsp;

/**
 * Upgrade data transfer: every frame the device sends back acknowledges one packet. setResponse counts it and
 * returns false, so USBManager reports the count through OtaMessageCallback and the status through its listener.
 */
public class SetDataSendReq extends BaseReq<BaseRsp> {
    private int count = 0;

    public SetDataSendReq() {
        super(new byte[0]);
    }

    @Override
    public boolean setResponse(byte[] data) {
        if (data == null || data.length == 0) {
            result = -1;
            return false;
        }
        count++;
        result = 0;
        return false;
    }

    public int getCount() {
        return count;
    }
}
