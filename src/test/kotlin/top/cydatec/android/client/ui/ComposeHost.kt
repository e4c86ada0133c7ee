package top.cydatec.android.client.ui

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/** [compose] with its host registered first: the app's manifest has no ComponentActivity, which a compose rule starts to host content. */
internal fun withComposeHost(context: Context, compose: TestRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}).around(compose)
