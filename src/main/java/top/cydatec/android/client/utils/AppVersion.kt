package top.cydatec.android.client.utils

import android.content.Context

/**
 * versionName of the installed app, or "" when the package manager gives none.
 */
fun Context.getAppVersionName(): String =
    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
