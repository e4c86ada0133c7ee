/*
 * Suspending pass-through that hands the picker exactly the list that loadLaunchableApps returns.
 */
package top.cydatec.android.client.ui.screen

import android.content.Context

internal suspend fun loadLaunchableAppsForPicker(context: Context): List<InstalledAppInfo> {
    return loadLaunchableApps(context)
}
