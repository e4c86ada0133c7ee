/*
 * Process-wide flag that records whether the app update check has already run.
 */
package top.cydatec.android.client.data

object AppStatus {

    var isAppUpdateChecked = false
}
