package top.cydatec.android.client.ui

/**
 * Request code that tags the notification permission request so its result can be matched in the
 * callback.
 */
private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1
