/*
 * Wraps navigateUp as a plain callback, discarding whether navigation actually moved up.
 */
package top.cydatec.android.client.ui.screen

import androidx.navigation.NavController

private class NavigateUpAction(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateUp()
    }
}
