// Stand-in for the ZX vendor SDK (com.dorravo.sdk), written from the project's callers; not the maker's code.
package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * Key reports (frame type 0x1F) the gamepad sends while in operation mode; delivered by
 * BleConnectionManager.
 */
public interface OnButtonStatusListener {
    /** @param keys the report's payload bytes, one value per entry */
    void receiveCKDeviceIssuedKey(ArrayList<Integer> keys);
}
