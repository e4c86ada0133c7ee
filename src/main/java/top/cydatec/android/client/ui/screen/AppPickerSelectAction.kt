/*
 * Click action that passes its one stored app to onSelect when invoked.
 */
package top.cydatec.android.client.ui.screen

internal class AppPickerSelectAction(
    private val onSelect: (InstalledAppInfo) -> Unit,
    private val app: InstalledAppInfo,
) : () -> Unit {
    override fun invoke() {
        onSelect(app)
    }
}
