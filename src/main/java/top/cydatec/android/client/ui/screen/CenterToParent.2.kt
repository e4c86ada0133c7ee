package top.cydatec.android.client.ui.screen

import androidx.constraintlayout.compose.ConstrainScope

/**
 * A scoped block that centers constraint content to the center of its parent.
 */
internal object CenterToParent : (ConstrainScope) -> Unit {
    /**
     * Links all four edges to the parent's matching edges, so content is centred on both axes with
     * no margin or bias.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerTo(constrainAs.parent)
    }
}
