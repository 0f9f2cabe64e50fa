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
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.selvaro.app.ui.components.formatDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FrozenTest {
    companion object { @ClassRule @JvmField val server = StubRule() }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(rule)

    private fun count(match: (String) -> Boolean) = server.stub.requests.count(match)

    /** Signs in as frozen_fox: the frozen screen takes the place of the auth screen and the tabs. */
    private fun signInFrozen() {
        rule.waitForText("Профиль")
        rule.tapText("Профиль")
        rule.waitForText("Войти")
        rule.tapText("Войти")
        rule.waitForText("Логин")
        rule.typeInto("Логин", "frozen_fox")
        rule.typeInto("Пароль", "FoxPass123")
        rule.onNodeWithText("Войти").performScrollTo().performClick()
        rule.waitForText("Аккаунт заморожен")
        rule.waitForText("Связь с selvaro_admin")
    }

    private fun write(label: String, text: String, button: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
        rule.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test fun appealOpensThreadWithTheAdminAndPausesDeletion() {
        val presence = count { it == "POST /api/v1/presence" }
        signInFrozen()
        rule.waitForText("Спам в комментариях")
        rule.waitForText(formatDate("2027-01-09T09:00:00Z"))
        rule.waitForText("Апелляция не отправлена")
        val created = count { it == "POST /api/v1/contact/threads" }
        write("Апелляция", "Прошу разморозить аккаунт", "Отправить апелляцию")
        rule.waitForText("Апелляция отправлена, удаление приостановлено")
        rule.waitForText("Прошу разморозить аккаунт")
        rule.waitForText("Вы")
        assertEquals(created + 1, count { it == "POST /api/v1/contact/threads" })
        assertEquals(1L, rule.viewModel.frozenContact.thread?.thread?.adminId)
        assertEquals(presence, count { it == "POST /api/v1/presence" })
    }

    @Test fun furtherMessageGoesToTheSameThreadThenRefreshAndLogout() {
        signInFrozen()
        val created = count { it == "POST /api/v1/contact/threads" }
        write("Апелляция", "Первое", "Отправить апелляцию")
        rule.waitForText("Первое")
        write("Сообщение", "Второе", "Отправить")
        rule.waitForText("Второе")
        rule.waitForText("Первое")
        val threadId = rule.viewModel.frozenContact.thread!!.thread.id
        assertEquals(created + 1, count { it == "POST /api/v1/contact/threads" })
        assertTrue("POST /api/v1/contact/threads/$threadId/messages" in server.stub.requests)
        // A blank message sends nothing.
        rule.onNode(hasSetTextAction() and hasText("Сообщение")).performScrollTo().performTextInput("   ")
        rule.onNodeWithText("Отправить").assertIsNotEnabled()
        val posts = count { it.startsWith("POST /api/v1/contact/") }
        rule.runOnUiThread { rule.viewModel.sendFrozenAppeal("   ") }
        rule.waitForIdle()
        assertEquals(posts, count { it.startsWith("POST /api/v1/contact/") })
        val loads = count { it == "GET /api/v1/contact/threads/$threadId" }
        rule.onNodeWithContentDescription("Обновить").performClick()
        // The reload goes on from the paused main looper: the condition idles it.
        rule.waitUntil(5_000) { rule.waitForIdle(); count { it == "GET /api/v1/contact/threads/$threadId" } > loads }
        rule.onNodeWithText("Выйти из аккаунта").performScrollTo().performClick()
        rule.waitForText("Новости")
        assertEquals(0, rule.onAllNodes(hasText("Аккаунт заморожен")).fetchSemanticsNodes().size)
    }

    @Test fun failedAppealShowsTheMessageAndUnlocks() {
        signInFrozen()
        server.stub.failing = true
        write("Апелляция", "Не дойдёт", "Отправить апелляцию")
        rule.waitForText("Сервер временно недоступен. Попробуйте позже.")
        rule.waitForText("Апелляция не отправлена")
        server.stub.failing = false
        write("Апелляция", "Дойдёт", "Отправить апелляцию")
        rule.waitForText("Апелляция отправлена, удаление приостановлено")
    }
}
