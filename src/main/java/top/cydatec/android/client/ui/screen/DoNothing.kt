/*
 * A private function that takes no arguments and has an empty body.
 */
package top.cydatec.android.client.ui.screen

private fun doNothing() {}
