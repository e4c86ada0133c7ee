/*
 * Limits for the advanced settings' range, 50 to 250, and sensitivity, 1 to 5.
 */
package top.cydatec.android.client.ui.overlay

internal const val ADVANCED_RANGE_MIN = 50

internal const val ADVANCED_RANGE_MAX = 250

internal const val ADVANCED_SENSITIVITY_MIN = 1

internal const val ADVANCED_SENSITIVITY_MAX = 5
