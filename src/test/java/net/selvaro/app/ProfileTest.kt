/*
 * Covers the signed-in profile: a session restored from the stored token after the activity
 * restarts, a token the server has revoked, confirming the mail address with a mailed code, and
 * the presence pings sent while the activity is running. Tests count exact request lines in the
 * stub's log, such as GET /api/v1/me, to see that a refresh or a ping reached the server.
 * Robolectric's main looper is advanced by hand, so minute-long timers fire without real waiting.
 */
package net.selvaro.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.TimeUnit
import net.selvaro.app.data.SecureTokenStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    companion object { @ClassRule @JvmField val server = StubRule() }

    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(rule)

    /**
     * Counts exact matches, so the method and path must be written the way the log records them,
     * for example "POST /api/v1/presence".
     */
    private fun count(request: String) = server.stub.requests.count { it == request }

    private fun scrollTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** A sign-in, then the app closed and started again: the stored token restores the session. */
    private fun signInAndStartAgain(username: String, password: String): ActivityScenario<MainActivity> {
        rule.signIn(username, password)
        // Closing the scenario ends the first activity; the new launch has only the stored token
        // to know the account, so the username appearing proves the session was restored.
        rule.activityRule.scenario.close()
        // The caller owns the returned scenario and must close it, which the tests do with use.
        return ActivityScenario.launch(MainActivity::class.java).also {
            rule.waitForText("Профиль")
            rule.onNodeWithText("Профиль").performClick()
            rule.waitForText(username)
        }
    }

    /**
     * The 120 credited earlier shows on the restored profile, and the refresh button must send one
     * more GET /api/v1/me.
     */
    @Test fun aStoredTokenRestoresTheProfileWhichRefreshesAndOpensTheWallet() {
        server.stub.creditJstars("alice", 120)
        signInAndStartAgain("alice", "AlicePass123").use {
            rule.waitForText("alice@selvaro.test")
            rule.waitForText("120")
            rule.waitForText("Подписчики")
            rule.onNodeWithText("Кошелёк").assertExists()
            // The count taken before the tap means the wait passes only on a request caused by
            // this refresh.
            val loads = count("GET /api/v1/me")
            rule.onNodeWithContentDescription("Обновить профиль").performClick()
            rule.waitUntil(5_000) { count("GET /api/v1/me") > loads }
            scrollTap("Двухфакторная защита")
            rule.onNodeWithText("Кошелёк").performScrollTo().performClick()
            rule.waitForText("Кошелёк selvaro")
        }
    }

    /**
     * Logging out the same token directly against the API, outside the app, makes the server
     * reject it. The app's next refresh must then clear the token from the store and show the
     * signed-out prompt.
     */
    @Test fun aTokenTheServerRejectsIsClearedAndTheSignInPromptShows() {
        signInAndStartAgain("alice", "AlicePass123").use {
            val store = SecureTokenStore(ApplicationProvider.getApplicationContext())
            // Sends an empty POST with the stored token as a Bearer header; close() releases the
            // response.
            OkHttpClient().newCall(Request.Builder().url(server.stub.apiBaseUrl + "auth/logout")
                .header("Authorization", "Bearer ${store.token}").post(ByteArray(0).toRequestBody()).build()).execute().close()
            rule.onNodeWithContentDescription("Обновить профиль").performClick()
            rule.waitForText("Профиль, подписки и настройки доступны после входа.")
            assertNull(store.token)
        }
    }

    /**
     * The first five characters of the mailed code leave the confirm button disabled, and adding
     * the last character enables it. After confirmation the prompt disappears while the address
     * stays shown.
     */
    @Test fun theMailedCodeConfirmsTheAddress() {
        rule.signIn("carol", "CarolPass123")
        rule.waitForText("Подтвердите почту")
        scrollTap("Получить код")
        rule.waitForText("Код отправлен на почту.")
        val code = server.stub.lastMailedCode("carol@selvaro.test")!!
        val field = rule.onNode(hasSetTextAction() and hasText("Код из письма"))
        field.performTextInput(code.take(5))
        rule.onNodeWithText("Подтвердить").assertIsNotEnabled()
        field.performTextInput(code.last().toString())
        scrollTap("Подтвердить")
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Подтвердите почту")).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("carol@selvaro.test")
    }

    @Test fun aWrongCodeShowsTheServersError() {
        rule.signIn("carol", "CarolPass123")
        scrollTap("Получить код")
        rule.waitForText("Код отправлен на почту.")
        // Picks a code that cannot equal the mailed one: 000000, or 111111 if 000000 is what was
        // mailed.
        val wrong = if (server.stub.lastMailedCode("carol@selvaro.test") == "000000") "111111" else "000000"
        rule.onNode(hasSetTextAction() and hasText("Код из письма")).performTextInput(wrong)
        scrollTap("Подтвердить")
        rule.waitForText("Неверный код подтверждения.")
        rule.onNodeWithText("Подтвердите почту").assertExists()
    }

    /**
     * The restored activity pings at once, pings again after 61 seconds of looper time, and sends
     * no more pings after being moved to CREATED, even after another 61 seconds.
     */
    @Test fun presencePingsAtOnceThenEveryMinuteUntilStopped() {
        signInAndStartAgain("alice", "AlicePass123").use { scenario ->
            rule.waitUntil(5_000) { count("POST /api/v1/presence") == 1 }
            rule.waitForText("В сети")
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            // Calling waitForIdle on each poll lets the work the ping triggered run before the
            // count is read.
            rule.waitUntil(5_000) { rule.waitForIdle(); count("POST /api/v1/presence") == 2 }
            scenario.moveToState(Lifecycle.State.CREATED)
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            rule.waitForIdle()
            assertEquals(2, count("POST /api/v1/presence"))
        }
    }

    /**
     * Signs in by hand instead of calling signIn, because signIn waits for the continue step and
     * this account shows the frozen notice instead.
     */
    @Test fun presenceStaysOffForAFrozenAccount() {
        rule.waitForText("Профиль")
        rule.onNodeWithText("Профиль").performClick()
        rule.waitForText("Войти")
        rule.tapText("Войти")
        rule.typeInto("Логин", "frozen_fox")
        rule.typeInto("Пароль", "FoxPass123")
        scrollTap("Войти")
        rule.waitForText("Аккаунт заморожен")
        // Two rounds of 61 seconds of looper time, plus one real second, give any ping time to
        // land in the log before the count of zero is checked.
        repeat(2) { ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS); rule.waitForIdle() }
        Thread.sleep(1_000)
        assertEquals(0, count("POST /api/v1/presence"))
    }
}
