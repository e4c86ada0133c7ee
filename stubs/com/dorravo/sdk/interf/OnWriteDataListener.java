// Stand-in for the ZX vendor SDK (com.dorravo.sdk), written from the project's callers; not the maker's code.
package com.dorravo.sdk.interf;

/**
 * Write acknowledgements, delivered by DeviceDataParser once every packet of a write was acked.
 */
public interface OnWriteDataListener {
    /**
     * @param functionType 1 key change, 2 rocker, 3 trigger, 4 motor, 5 turbo, 6 lamplight,
     *                     7 macro, 8 custom data
     */
    void writeDeviceFunctionDataSuccess(int functionType);
}
