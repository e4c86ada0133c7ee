/*
 * Classifies a decoded notification as an input report, a reply, or something to ignore.
 */
package top.cydatec.android.client.data

sealed interface MTDNotification {
    data object Unrelated : MTDNotification

    data class Input(
        val report: MTDInputReport,
    ) : MTDNotification

    data class Reply(
        val response: MTDResponseFrame,
    ) : MTDNotification
}
