// Stand-in for the ZX vendor SDK (com.dorravo.sdk), written from the project's callers; not the maker's code.
package com.dorravo.sdk.interf;

/**
 * OTA GUID reply (command 0x93), delivered by DeviceDataParser.
 */
public interface OnReadOtaGuidListener {
    /** @param guid the 16 GUID bytes, each as unpadded lower-case hex */
    void receiveCKDeviceGuid(String guid);
}
