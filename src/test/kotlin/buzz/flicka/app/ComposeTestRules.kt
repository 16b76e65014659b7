package buzz.flicka.app

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * createComposeRule() launches a ComponentActivity, which the app's manifest doesn't declare:
 * this registers it with Robolectric's package manager first. Use as
 * `val compose = createComposeRule()` and `@get:Rule val rules = withComponentActivity(compose)`.
 */
fun withComponentActivity(composeRule: TestRule): RuleChain = RuleChain.outerRule { base, _: Description ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}.around(composeRule)
