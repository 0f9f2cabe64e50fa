/*
 * Points the app at a local port that nothing is expected to be listening on, so the update check
 * fails; tapping the check-again button must lead back to the same error.
 */
package net.selvaro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.ServerSocket
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateGateTest {
    companion object {
        @BeforeClass @JvmStatic fun pointAtClosedPort() {
            // Port 0 makes the system pick a free port, and use closes the socket right away,
            // leaving that port unbound.
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("selvaro.api.base", "http://127.0.0.1:$port/api/v1/")
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun unreachableServerShowsErrorAndRetry() {
        rule.waitForText("Не удалось проверить актуальность приложения", substring = true)
        rule.tapText("Проверить снова")
        rule.waitForText("Не удалось проверить актуальность приложения", substring = true)
    }
}
