/*
 * Runs MainActivity against the stub server with a version.json whose version_name is blank,
 * expects the invalid-version message, then clears the override, taps the check-again button and
 * expects the welcome text and the profile.
 */
package net.selvaro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VersionCheckTest {
    companion object { @ClassRule @JvmField val server = StubRule() }

    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh {
        versionJsonOverride = """{"version_code": 9, "version_name": " ", "apk_url": "$apkUrl",
            "sha256": "${"a".repeat(64)}", "size_bytes": 10}"""
    }).around(rule)

    @Test fun aBadVersionJsonHoldsTheGateUntilACheckAgainPasses() {
        rule.waitForText("В version.json указана некорректная версия.", substring = true)
        // Clearing the override makes version.json answer the published release data again, so the
        // next check can pass.
        server.stub.versionJsonOverride = null
        rule.tapText("Проверить снова")
        rule.waitForText("Добро пожаловать в Selvaro")
        rule.waitForText("Профиль")
    }
}
