/*
 * Treats any Int of 1 or more as true, e.g. 0 gives false, 2 true.
 */
package top.cydatec.android.client.ui.viewmodel

fun Int.toBoolean() = this >= 1
