// Stand-in for the JieLi OTA library (com.jieli.jl_bt_ota), written from the project's callers: scan data passed to IBluetoothCallback.onDiscovery (the stand-in does not scan, so it carries nothing).
package com.jieli.jl_bt_ota.model;

public class BleScanMessage {
}
