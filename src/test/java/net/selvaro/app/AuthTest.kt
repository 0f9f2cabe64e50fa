package net.selvaro.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import net.selvaro.app.data.SecureTokenStore
import net.selvaro.stub.totpCode
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthTest {
    companion object { @ClassRule @JvmField val server = StubRule() }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(rule)

    private val stub get() = server.stub
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    private fun openAuth() {
        rule.waitForText("Профиль"); rule.tapText("Профиль")
        rule.waitForText("Войти"); rule.tapText("Войти")
        rule.waitForText("Логин")
    }
    private fun proceed() { rule.waitForText("Продолжить"); rule.tapText("Продолжить") }
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun count(request: String) = stub.requests.count { it == request }

    /** What the browser does with the authorize page: the deep link it is redirected to. */
    private fun redirectOf(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.header("Location")!! }

    /** To the running singleTop MainActivity; its setIntent is undone, as ActivityScenario's close() finds it by that. */
    private fun deliver(link: String) {
        val activity = rule.activity
        val started = activity.intent
        rule.runOnUiThread {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            activity.intent = started
        }
    }

    /** The URL the QGram button opened in a Custom Tab. */
    private fun startQgramFromScreen(): String {
        openAuth()
        tap("Войти через QGram")
        rule.waitForText("Ожидаем подтверждение QGram…")
        val tab = shadowOf(rule.activity).nextStartedActivity
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        return tab.data.toString()
    }

    @Test fun signInWithPassword() {
        openAuth()
        tap("Войти")
        rule.waitForText("Введите логин и пароль.")
        assertEquals(0, count("POST /api/v1/auth/login"))
        rule.typeInto("Логин", "alice"); rule.typeInto("Пароль", "wrong-pass")
        tap("Войти")
        rule.waitForText("Неверное имя пользователя или пароль.")
        field("Пароль").performTextReplacement("AlicePass123")
        tap("Войти")
        rule.waitForText("Вы вошли в selvaro.")
        proceed()
        rule.waitForText("alice@selvaro.test")
    }

    @Test fun twoFactorCodeStepKeepsTheChallengeUntilTheRightCode() {
        openAuth()
        rule.typeInto("Логин", "bob_totp"); rule.typeInto("Пароль", "BobPass123")
        tap("Войти")
        rule.waitForText("Введите код из приложения-аутентификатора.")
        val secret = stub.totpSecret("bob_totp")!!
        val valid = (-1..1).map { totpCode(secret, System.currentTimeMillis() + it * 30_000L) }
        val wrong = (0..9).map { "$it".repeat(6) }.first { it !in valid }
        rule.typeInto("Код из приложения", wrong)
        tap("Подтвердить")
        rule.waitForText("Неверный код двухфакторной проверки.")
        rule.onNodeWithText("Двухфакторная проверка").assertExists()
        field("Код из приложения").performTextReplacement(totpCode(secret))
        tap("Подтвердить")
        rule.waitForText("Двухфакторная проверка пройдена.")
        proceed()
        rule.waitForText("bob@selvaro.test")
    }

    @Test fun registerChecksFieldsThenSignsInAndMailsTheCode() {
        openAuth()
        rule.tapText("Регистрация")
        rule.typeInto("Логин", "new"); rule.typeInto("Почта", "newbie@selvaro.test")
        rule.typeInto("Пароль", "Password123"); rule.typeInto("Реферальный код (необязательно)", "alice")
        val rules = "Логин — от 4 символов, пароль — от 6; проверьте почту."
        tap("Создать аккаунт")
        rule.waitForText(rules)
        field("Логин").performTextReplacement("newbie")
        field("Почта").performTextReplacement("newbie.selvaro.test")
        tap("Создать аккаунт")
        rule.waitForText(rules)
        assertEquals(0, count("POST /api/v1/auth/register"))
        field("Почта").performTextReplacement("newbie@selvaro.test")
        tap("Создать аккаунт")
        rule.waitForText("Аккаунт создан. Код подтверждения отправлен на почту.")
        proceed()
        rule.waitForText("newbie@selvaro.test")
        assertTrue(stub.lastMailedCode("newbie@selvaro.test") != null)
    }

    @Test fun qgramDeepLinkSignsInOnceAndIgnoresARepeatedCode() {
        val link = redirectOf(startQgramFromScreen())
        assertTrue(link, link.startsWith("selvaro://oauth/qgram?code=") && link.endsWith("&status=success"))
        deliver(link)
        rule.waitForText("Вход через QGram выполнен.")
        rule.waitForText("Продолжить")
        deliver(link)
        rule.waitForIdle()
        // An exchange would have replaced this notice at once.
        rule.onNodeWithText("Вход через QGram выполнен.").assertExists()
        assertEquals(1, count("POST /api/v1/auth/qgram/exchange"))
        rule.tapText("Продолжить")
        rule.waitForText("qgram@selvaro.test")
    }

    @Test fun qgramCancelledInTheBrowserEndsInItsMessage() {
        val link = redirectOf(startQgramFromScreen() + "&decision=deny")
        assertTrue(link, link.endsWith("&status=cancelled_or_failed"))
        deliver(link)
        rule.waitForText("Вход через QGram отменён.")
        assertFalse(rule.viewModel.session.signedIn)
    }

    @Test fun qgramPollFinishesTheSignInWhenNoDeepLinkComes() {
        redirectOf(startQgramFromScreen())
        assertEquals(0, count("POST /api/v1/auth/qgram/poll"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        rule.waitForText("Вход через QGram выполнен.")
        assertEquals(0, count("POST /api/v1/auth/qgram/exchange"))
    }

    @Test fun qgramLinkThatArrivesBeforeTheUpdateGateIsHandledOnceItOpens() {
        val link = redirectOf(startQgramFromScreen())
        val start = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(rule.activity, MainActivity::class.java)
        rule.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(start).use { scenario ->
            lateinit var vm: SelvaroViewModel
            scenario.onActivity { vm = ViewModelProvider(it)[SelvaroViewModel::class.java] }
            // Not the rule's activity: its frames and replies are run here.
            for (i in 1..100) {
                rule.waitForIdle()
                if (vm.session.me != null) break
                shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
            }
            assertEquals("qgram_user", vm.session.me?.user?.username)
            val log = stub.requests
            assertTrue(log.lastIndexOf("GET /release/version.json") < log.indexOf("POST /api/v1/auth/qgram/exchange"))
            // Recreated (e.g. on rotation) with the same start intent: the used code is not exchanged again.
            scenario.recreate()
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
            assertEquals(1, count("POST /api/v1/auth/qgram/exchange"))
        }
    }

    @Test fun logoutClearsTheSessionAndTheSignedInScreens() {
        rule.signIn("alice", "AlicePass123")
        rule.waitForText("alice@selvaro.test")
        tap("Выйти из аккаунта")
        rule.waitForText("Профиль, подписки и настройки доступны после входа.")
        assertTrue(stub.tokensOf("alice").isEmpty())
        assertNull(SecureTokenStore(rule.activity).token)
        rule.tapText("Валюта")
        rule.waitForText("Войдите, чтобы увидеть баланс и покупать подписки или JTokens.")
    }
}
