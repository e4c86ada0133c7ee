package top.cydatec.android.client.data.model

data class JoyMiFirmwareCapabilityRule(
    val vid: String,
    val pid: String,
    val minimumFirmwareVersion: Int
) {
    // A minimum version of zero or less means any firmware version matches.
    fun matches(vid: String?, pid: String?, firmwareVersion: Int?): Boolean {
        // A null vid or pid never matches, because this rule's vid and pid are non-null.
        return vid.equals(this.vid, ignoreCase = true) &&
            pid.equals(this.pid, ignoreCase = true) &&
            (minimumFirmwareVersion <= 0 || (firmwareVersion != null && firmwareVersion >= minimumFirmwareVersion))
    }
}
