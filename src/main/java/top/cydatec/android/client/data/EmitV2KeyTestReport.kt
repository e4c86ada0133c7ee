/*
 * Publishes a V2 key test report to the manager's shared report flow.
 */
package top.cydatec.android.client.data

internal suspend fun emitV2KeyTestReport(report: JoyMiV2KeyTestReport) {
    JoyMiManager._joyMiV2KeyTestReports.emit(report)
}
