// Stand-in for the GMACRO vendor SDK (com.quavetro.platform), written from the app's callers only.
package com.quavetro.platform.kr.response;

import java.util.Arrays;

/** A frame the device sends on its own (not an answer to a request), identified by type and key. */
public class EscalationRsp extends BaseRsp {
    private final int type;
    private final int key;
    private byte[] data = new byte[0];

    public EscalationRsp(int type, int key) {
        this.type = type;
        this.key = key;
    }

    public int getType() { return type; }
    public int getKey() { return key; }
    public byte[] getData() { return data.clone(); }

    public void setData(byte[] data) { this.data = data == null ? new byte[0] : data.clone(); }

    @Override
    public String toString() { return "EscalationRsp(type=" + type + ", key=" + key + ", data=" + Arrays.toString(data) + ")"; }
}
