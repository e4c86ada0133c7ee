/*
 * Centres the constrained composable on its parent along both axes; as an object, one shared
 * instance serves every caller.
 */
package top.cydatec.android.client.ui.components.bottomsheets

import androidx.constraintlayout.compose.ConstrainScope

internal object KeyChangeSelectCenter : (ConstrainScope) -> Unit {
    override fun invoke(ref: ConstrainScope) {
        with(ref) {
            centerTo(parent)
        }
    }
}
