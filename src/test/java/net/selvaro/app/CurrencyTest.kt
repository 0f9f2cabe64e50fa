package net.selvaro.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CurrencyTest {
    companion object { @ClassRule @JvmField val server = StubRule() }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(rule)

    private fun count(request: String) = server.stub.requests.count { it == request }

    private fun scrollTo(text: String) = runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess

    /** Waits until [text] shows somewhere in the wallet's list, scrolled into view. */
    private fun seen(text: String) = rule.waitUntil(10_000) { scrollTo(text) }

    private fun button(text: String) = rule.onNodeWithText(text).also { seen(text) }

    private fun openWallet(credit: Int) {
        rule.signIn("alice", "AlicePass123")
        if (credit > 0) server.stub.creditJstars("alice", credit)
        rule.tapText("Валюта")
        rule.waitForText("Кошелёк selvaro")
    }

    @Test fun creditedAccountBuysFromTheProfileWalletCard() {
        rule.signIn("alice", "AlicePass123")
        server.stub.creditJstars("alice", 1000)
        rule.waitForText("Кошелёк")
        rule.onNodeWithContentDescription("Открыть кошелёк").performScrollTo().performClick()
        seen("1000")
        seen("Подписки")
        button("Купить · 300 jstars").performClick()
        rule.waitForText("Подтверждение оплаты")
        val (meLoads, aiLoads) = count("GET /api/v1/me") to count("GET /api/v1/ai/chats")
        rule.tapText("Купить")
        seen("Подписка Go на 30 дней успешно куплен.")
        seen("700")
        seen("Активная подписка: Go")
        rule.waitUntil(5_000) { count("GET /api/v1/me") > meLoads && count("GET /api/v1/ai/chats") > aiLoads }
        button("Купить · 100 jstars").performClick()
        rule.tapText("Купить")
        seen("10 J-токенов успешно куплен.")
        seen("600")
        seen("10")
    }

    @Test fun signedOutAsksToSignInAndShortfallStaysDisabled() {
        rule.waitForText("Валюта")
        rule.tapText("Валюта")
        rule.waitForText("Войдите, чтобы увидеть баланс и покупать подписки или JTokens.")
        rule.tapText("Новости")
        val buys = server.stub.requests.count { it.endsWith("/buy") }
        openWallet(credit = 0)
        button("Не хватает 300 jstars").assertIsNotEnabled().performClick()
        button("Не хватает 100 jstars").assertIsNotEnabled()
        rule.waitForIdle()
        assertEquals(0, rule.onAllNodes(hasText("Подтверждение оплаты")).fetchSemanticsNodes().size)
        assertEquals(buys, server.stub.requests.count { it.endsWith("/buy") })
    }

    @Test fun refusalShowsTheServerMessageAndUnlocksTheButtons() {
        openWallet(credit = 300)
        seen("300")
        spendElsewhere("jtokens_10")
        button("Купить · 300 jstars").performClick()
        rule.tapText("Купить")
        seen("Недостаточно J-звёзд: нужно 300, на счёте 200.")
        button("Купить · 100 jstars").assertIsEnabled()
        button("Купить · 300 jstars").assertIsEnabled()
    }

    /** alice spends jstars from another device, so the wallet on screen is stale. */
    private fun spendElsewhere(product: String) {
        val http = OkHttpClient()
        val json = "application/json".toMediaType()
        val login = Request.Builder().url(server.stub.apiBaseUrl + "auth/login")
            .post("""{"username":"alice","password":"AlicePass123"}""".toRequestBody(json)).build()
        val token = Regex("\"access_token\":\"(\\w+)\"").find(http.newCall(login).execute().body!!.string())!!.groupValues[1]
        val buy = Request.Builder().url(server.stub.apiBaseUrl + "currency/products/$product/buy")
            .header("Authorization", "Bearer $token").post("".toRequestBody(json)).build()
        assertEquals(200, http.newCall(buy).execute().code)
    }
}
