package net.selvaro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host: Robolectric launches MainActivity as the manifest declares it,
 * through SelvaroApplication, against the replacement API server in stubs/, and this prints what
 * the first screen shows.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    companion object { @ClassRule @JvmField val server = StubRule() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val texts = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        rule.waitUntil(20_000) { rule.viewModel.update.run { !checking } && !rule.viewModel.news.loading }
        rule.waitForIdle()
        println("== MainActivity shows ==")
        rule.onAllNodes(texts).fetchSemanticsNodes().forEach { node ->
            println(node.config[SemanticsProperties.Text].joinToString(" "))
        }
    }
}
