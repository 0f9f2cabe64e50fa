package net.selvaro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host: Robolectric launches MainActivity as the manifest declares it,
 * through SelvaroApplication, and this prints what the first screen shows.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        val viewModel = ViewModelProvider(rule.activity)[SelvaroViewModel::class.java]
        rule.waitUntil(20_000) { !viewModel.update.checking }
        rule.waitForIdle()
        println("== MainActivity shows ==")
        rule.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
            println(node.config[SemanticsProperties.Text].joinToString(" "))
        }
    }
}
