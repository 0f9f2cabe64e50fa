/*
 * Drives user search and public profiles against the stub server, with a class-wide StubRule and a
 * per-test reset of the seed data before each activity launch. A second repository, built on first
 * use, acts outside the UI to register users, sign in and buy a product. The stub's request log
 * shows which search queries actually reached the server. Helpers wait for a text to leave the
 * screen, replace the search field's text, scroll the single list, and read the number shown next
 * to a profile stat label.
 */
package net.selvaro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import net.selvaro.app.data.SecureTokenStore
import net.selvaro.app.data.SelvaroRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PeopleTest {
    companion object { @ClassRule @JvmField val server = StubRule() }
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(rule)

    private val other by lazy { SelvaroRepository.create(server.stub.apiBaseUrl, SecureTokenStore(ApplicationProvider.getApplicationContext())) }

    /**
     * Polls until no node shows the text at all, for example after a narrower query has filtered
     * that user out.
     */
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun search(query: String) = rule.onNode(hasSetTextAction()).performTextReplacement(query)

    /** The number shown above a profile's stat label. */
    private fun stat(label: String, value: String) = rule.waitUntil(10_000) {
        runCatching {
            val node = rule.onNodeWithText(label).fetchSemanticsNode()
            // The value is the sibling just before the label under the same parent: in a row "1",
            // followers label, the node at the label's index minus 1 holds "1". A missing parent,
            // a label at index 0, or a node without exactly one text throws, and getOrDefault
            // turns that into false so the wait retries.
            val row = node.parent!!.children
            row[row.indexOfFirst { it.id == node.id } - 1].config[SemanticsProperties.Text].single().text == value
        }.getOrDefault(false)
    }

    /** Waits until the one scrolling list holds [text], scrolled into view. */
    private fun show(text: String) = rule.waitUntil(10_000) {
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    private fun openProfile(username: String) {
        rule.tapText("Поиск")
        show(username)
        rule.tapText(username)
        // The profile counts as open once the followers label is shown.
        rule.waitForText("Подписчики")
    }

    /**
     * Typing "b" and then "bo" in quick succession should send only "bo" after the pause, which
     * narrows the results. A user registered afterwards appears only after the refresh button
     * reruns the same query.
     */
    @Test fun searchListsFiltersAfterDebounceAndRefreshReruns() {
        rule.tapText("Поиск")
        rule.waitForText("selvaro_admin")
        show("qgram_user")
        search("b")
        search("bo")
        gone("qgram_user")
        rule.waitForText("bob_totp")
        rule.onNodeWithText("selvaro_admin").assertDoesNotExist()
        // Only the query left standing after the pause was sent.
        assertTrue(server.stub.requests.none { it.endsWith("q=b") })
        // Registers a new matching user outside the UI; the list does not show it until the
        // refresh, and the earlier match must still be there afterwards.
        runBlocking { other.register("bobcat", "bobcat@selvaro.test", "Password123", null) }
        rule.onNodeWithContentDescription("Обновить").performClick()
        rule.waitForText("bobcat")
        rule.onNodeWithText("bob_totp").assertExists()
    }

    @Test fun publicProfileShowsUserAndFollowToggles() {
        // Credits the admin account before it buys sub_go through the second repository. The
        // profile seen by alice is then expected to show the verified badge, the Go label and the
        // join date.
        server.stub.creditJstars("selvaro_admin", 300)
        runBlocking { other.acceptAuth(other.login("selvaro_admin", "AdminPass123")); other.buyCurrencyProduct("sub_go") }
        rule.signIn("alice", "AlicePass123")
        openProfile("selvaro_admin")
        rule.onNodeWithContentDescription("Подтверждённый профиль").assertExists()
        rule.onNodeWithText("Go").assertExists()
        rule.onNodeWithText("На сайте с 05.01.2026", substring = true).assertExists()
        stat("Подписчики", "1")
        stat("Подписки", "0")
        // The seed data already has alice following the admin, so the button starts as unfollow;
        // each toggle moves the followers count between 1 and 0.
        rule.onNodeWithText("Отписаться").performScrollTo().performClick()
        rule.waitForText("Подписаться")
        stat("Подписчики", "0")
        rule.onNodeWithText("Подписаться").performScrollTo().performClick()
        rule.waitForText("Отписаться")
        stat("Подписчики", "1")
    }

    @Test fun signedOutFollowLeadsToSignIn() {
        openProfile("alice")
        rule.onNodeWithText("Войти, чтобы подписаться").performScrollTo().performClick()
        rule.waitForText("Аккаунт")
    }

    /**
     * A 100-character query is cut to 80 both in the field and in the request sent; nothing
     * matches, so the empty state appears.
     */
    @Test fun queryIsCutTo80AndEmptyResultShowsEmptyState() {
        rule.tapText("Поиск")
        rule.waitForText("selvaro_admin")
        search("z".repeat(100))
        rule.waitForText("Никого не нашли")
        // EditableText holds what the field actually contains, not its label.
        assertEquals("z".repeat(80), rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertTrue(server.stub.requests.any { it.endsWith("q=" + "z".repeat(80)) })
    }

    /**
     * With the server failing, a refresh shows the error while the users already listed stay on
     * screen.
     */
    @Test fun failedSearchKeepsItemsBesideError() {
        rule.tapText("Поиск")
        rule.waitForText("selvaro_admin")
        server.stub.failing = true
        rule.onNodeWithContentDescription("Обновить").performClick()
        rule.waitForText("Сервер временно недоступен. Попробуйте позже.")
        rule.onNodeWithText("selvaro_admin").assertExists()
    }

    /**
     * Following yourself returns the server's error; the followers count stays at its seeded 1 and
     * the follow button stays as it was.
     */
    @Test fun followingSelfShowsErrorAndKeepsCount() {
        rule.signIn("alice", "AlicePass123")
        openProfile("alice")
        stat("Подписчики", "1")
        rule.onNodeWithText("Подписаться").performScrollTo().performClick()
        rule.waitForText("Нельзя подписаться на самого себя.")
        stat("Подписчики", "1")
        rule.onNodeWithText("Подписаться").assertExists()
    }
}
