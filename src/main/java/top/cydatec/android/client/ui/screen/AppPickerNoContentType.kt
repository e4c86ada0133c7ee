/*
 * Content-type function that returns null for every app.
 */
package top.cydatec.android.client.ui.screen

internal object AppPickerNoContentType : (InstalledAppInfo) -> Nothing? {
    override fun invoke(app: InstalledAppInfo): Nothing? = null
}
