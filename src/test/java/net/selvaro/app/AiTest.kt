package net.selvaro.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AiTest {
    companion object { @ClassRule @JvmField val server = StubRule() }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(rule)

    private fun count(request: String) = server.stub.requests.count { it == request }

    /** Signs in as alice, opens the AI tab and a new chat. */
    private fun openNewChat() {
        rule.signIn("alice", "AlicePass123")
        rule.tapText("AI")
        rule.waitForText("Чатов пока нет")
        rule.tapText("Новый чат")
        rule.waitForText("Сообщение")
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    @Test fun listAsksToSignInThenListsReloadsAndCreatesChats() {
        rule.waitForText("AI")
        rule.tapText("AI")
        rule.waitForText("Войдите, чтобы общаться с AI.")
        rule.signIn("alice", "AlicePass123")
        rule.tapText("AI")
        rule.waitForText("Потрачено 0 из 5 JTokens")
        rule.waitForText("Чатов пока нет")
        val loads = count("GET /api/v1/ai/chats")
        rule.onNodeWithContentDescription("Обновить чаты").performClick()
        rule.waitUntil(5_000) { count("GET /api/v1/ai/chats") > loads }
        rule.tapText("Новый чат")
        rule.waitForText("Сообщение")
        rule.waitUntil(5_000) { server.stub.requests.any { Regex("GET /api/v1/ai/chats/\\d+").matches(it) } }
        rule.onNodeWithContentDescription("Назад").performClick()
        // The new chat is listed beside the button of the same text.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Новый чат").fetchSemanticsNodes().size == 2 }
    }

    @Test fun sentMessageShowsWithReplyAndAiPageOpensInCustomTab() {
        openNewChat()
        val listLoads = count("GET /api/v1/ai/chats")
        send("Привет, бот")
        rule.waitForText("Вы написали: «Привет, бот». В сообщении 2 слова.")
        rule.waitForText("Привет, бот")
        rule.waitUntil(5_000) { count("GET /api/v1/ai/chats") > listLoads }
        rule.onNodeWithContentDescription("Открыть AI на сайте").performClick()
        rule.waitForIdle()
        assertEquals("https://portal.example/ai", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun blankOrAdRequiredSendsNothing() {
        openNewChat()
        val before = server.stub.requests.count { it.endsWith("/messages") }
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        rule.runOnUiThread { rule.viewModel.sendAiMessage(rule.viewModel.aiChat.data!!.chat.id, "  ") }
        repeat(3) { n ->
            send("раз два $n")
            rule.waitForText("Вы написали: «раз два $n».", substring = true)
        }
        rule.waitUntil(5_000) { rule.viewModel.aiChat.data?.limits?.adRequired == true }
        val posts = server.stub.requests.count { it.endsWith("/messages") }
        assertEquals(before + 3, posts)
        send("четвёртый")
        rule.waitForText("Откройте веб-версию или оформите Go/Plus", substring = true)
        assertEquals(posts, server.stub.requests.count { it.endsWith("/messages") })
    }

    @Test fun failedSendShowsTheServerMessageAndUnlocks() {
        openNewChat()
        server.stub.failing = true
        send("не дойдёт")
        rule.waitForText("Сервер временно недоступен. Попробуйте позже.")
        rule.waitUntil(5_000) { !rule.viewModel.aiChat.sending }
        server.stub.failing = false
        send("дойдёт")
        rule.waitForText("Вы написали: «дойдёт». В сообщении 1 слово.")
    }
}
