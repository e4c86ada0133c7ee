// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.request;

import com.quavetro.platform.kr.response.BaseRsp;

/** A request frame sent to the device over USB, and the answer it takes back. */
public abstract class BaseReq<T extends BaseRsp> {
    protected final byte[] payload;
    protected int result = 0;

    protected BaseReq(byte[] payload) {
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    /** Frame for a normal USB write: length byte, then the payload. */
    public byte[] getUsbData() {
        byte[] out = new byte[payload.length + 1];
        out[0] = (byte) payload.length;
        System.arraycopy(payload, 0, out, 1, payload.length);
        return out;
    }

    /** Frame for the OTA channel: the payload as is. */
    public byte[] getUsbOTAData() {
        return payload.clone();
    }

    /** Offers a received frame; true when the request took it as its answer, false with getResult() set otherwise. */
    public abstract boolean setResponse(byte[] data);

    public int getResult() {
        return result;
    }

    /** Whether the request has a sub-command byte (frame byte 2). */
    public boolean isContainSub() {
        return false;
    }
}
