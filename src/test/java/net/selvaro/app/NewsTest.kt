/*
 * Drives the news feed and news detail screens against the stub server, finding Compose nodes by
 * their texts, click actions and content descriptions. One StubRule runs the server for the whole
 * class. Before each test the chain first resets the seed data, then sets the stub's failing flag
 * from the test name, and only then launches the activity, so a startFailing test meets failures
 * on the app's very first request. Helpers scroll the single scrolling list to a text and read
 * like and comment counts from a card's texts. Some tests act as a second account through their
 * own repository and then refresh the screen.
 */
package net.selvaro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import org.junit.Assert.assertFalse
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NewsTest {
    /**
     * One server serves every test in the class; server.fresh() in the chain below puts the seed
     * data back before each test.
     */
    companion object { @ClassRule @JvmField val server = StubRule() }
    private val rule = createAndroidComposeRule<MainActivity>()
    /** Tests named startFailing* meet a failing server from the first request on. */
    private val failAtStart = object : TestWatcher() {
        // Assigned on every test, so a test that leaves the flag true never carries it into the
        // next one.
        override fun starting(d: Description) { server.stub.failing = d.methodName.startsWith("startFailing") }
    }
    /**
     * The order matters: reset, then the failure flag, then the activity launch, so the activity's
     * first requests already see the server state this test chose.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server.fresh()).around(failAtStart).around(rule)

    private val welcome = "Добро пожаловать в Selvaro"
    private val serverDown = "Сервер временно недоступен. Попробуйте позже."

    /** The like button beside a news title or a comment body. */
    private fun likeOf(text: String) =
        rule.onNode(hasClickAction() and hasAnySibling(hasText(text)) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))

    /**
     * Polls for up to 10 seconds; runCatching turns a failed text assertion, or a node that is not
     * there yet, into false, so the wait keeps retrying.
     */
    private fun SemanticsNodeInteraction.waitText(text: String) =
        rule.waitUntil(10_000) { runCatching { assertTextEquals(text) }.isSuccess }

    /** Likes and comments counts, the last two texts of a feed card. */
    private fun feedCounts(title: String) = rule.onNode(hasClickAction() and hasText(title))
        .fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }.takeLast(2)

    /** Waits until the one scrolling list holds [text], scrolled into view. */
    private fun show(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        // performScrollToNode throws while no child matches, so each attempt either scrolls or
        // counts as a miss; with substring true, a partial text such as the comments header
        // matches whatever count follows it.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /**
     * Waiting for idle first lets pending navigation and recomposition finish before the back
     * button is looked up.
     */
    private fun back() { rule.waitForIdle(); rule.onNodeWithContentDescription("Назад").performClick() }

    private fun openNews(title: String) {
        show(title)
        rule.tapText(title)
        // The comments header is matched as a substring because the count after it varies, and its
        // presence confirms the detail screen is open.
        show("Комментарии ·", substring = true)
    }

    /**
     * The welcome news is pinned, so its card comes first: the card's first two texts are the
     * pinned label and the author, and the seed data gives it 1 like and 0 comments.
     */
    @Test fun feedListsNewsPinnedFirstAndRefreshReloads() {
        rule.waitForText(welcome)
        rule.onNodeWithText("Закреплено").assertExists()
        val top = rule.onNode(hasClickAction() and hasText(welcome)).fetchSemanticsNode()
        assertEquals(listOf("Закреплено", "selvaro_admin"), top.config[SemanticsProperties.Text].take(2).map { it.text })
        rule.waitForText("01.10.2026", substring = true)
        // feedCounts reads the card's last two texts, likes first and comments second.
        assertEquals(listOf("1", "0"), feedCounts(welcome))
        // Another account likes the news; the refresh button shows it.
        val other = SelvaroRepository.create(server.stub.apiBaseUrl, SecureTokenStore(ApplicationProvider.getApplicationContext()))
        // This like happens outside the UI, so the screen keeps showing 1 until the refresh button
        // is tapped and the count becomes 2.
        runBlocking { other.acceptAuth(other.login("support_admin", "SupportPass123")); other.likeNews(1) }
        rule.onNodeWithContentDescription("Обновить новости").performClick()
        // The refresh is asynchronous, so the test polls instead of asserting at once.
        rule.waitUntil(10_000) { feedCounts(welcome) == listOf("2", "0") }
    }

    /**
     * A single tap takes the welcome news from 1 like to 0 and sets likedByMe to false, so the
     * seeded like belongs to this account. The test then adds a comment and likes it, checks the
     * feed card, and deletes the comment through the confirmation dialog.
     */
    @Test fun detailLikesCommentsAndDeletes() {
        rule.signIn("alice", "AlicePass123")
        rule.tapText("Новости")
        openNews(welcome)
        rule.onNodeWithContentDescription("Изображение к новости $welcome").assertExists()
        show("Пока без комментариев")
        likeOf(welcome).waitText("1")
        likeOf(welcome).performScrollTo().performClick()
        likeOf(welcome).waitText("0")
        // Checks the view model's detail state as well as the button text.
        assertFalse(rule.viewModel.newsDetail.data!!.news.likedByMe)

        rule.typeInto("Написать комментарий", "Отличные правила")
        rule.onNodeWithContentDescription("Отправить").performClick()
        show("Отличные правила")
        show("Комментарии · 1")
        likeOf("Отличные правила").performScrollTo().performClick()
        likeOf("Отличные правила").waitText("1")
        back()
        rule.waitForText(welcome)
        // In the feed the card's counts read likes then comments: 0 after the unlike and 1 for the
        // new comment, with the comment's own like not added to the news likes.
        rule.waitUntil(10_000) { feedCounts(welcome) == listOf("0", "1") }
        openNews(welcome)

        // This news holds only this account's comment, so exactly one delete control exists.
        rule.onNodeWithContentDescription("Удалить комментарий").performScrollTo().performClick()
        rule.waitForText("Удалить комментарий?")
        // onNodeWithText matches the whole text, so the tap hits the dialog's confirm button and
        // not the question in the dialog's title.
        rule.tapText("Удалить")
        show("Комментарии · 0")
        rule.onNodeWithText("Отличные правила").assertDoesNotExist()
    }

    /**
     * The test starts with the server failing because of its name prefix. Retry succeeds once the
     * flag is cleared, and a later failed refresh shows the error banner while the loaded news
     * stays on screen.
     */
    @Test fun startFailingFeedShowsRetryAndKeepsItemsUnderBannerOnFailedRefresh() {
        rule.waitForText(serverDown)
        server.stub.failing = false
        rule.tapText("Повторить")
        rule.waitForText(welcome)
        server.stub.failing = true
        rule.onNodeWithContentDescription("Обновить новости").performClick()
        rule.waitForText(serverDown)
        rule.onNodeWithText(welcome).assertExists()
    }

    @Test fun signedOutLikeAndCommentControlsLeadToSignIn() {
        val title = "Вышло обновление 1.0"
        // Taking the size of the request log before any action means only requests made by this
        // test's taps are checked at the end.
        val seen = server.stub.requests.size
        openNews(title)
        // Each control is a lambda, so its node is looked up fresh after back() returns to the
        // detail screen. The three controls are the news like, the sign-in prompt and the
        // comment's like, and each must open the account screen.
        for (control in listOf({ likeOf(title).performScrollTo() }, { rule.onNodeWithText("Войти, чтобы комментировать и ставить оценки") },
            { likeOf("Наконец-то вход через QGram!").performScrollTo() })) {
            show("Наконец-то вход через QGram!")
            control().performClick()
            rule.waitForText("Аккаунт")
            back()
        }
        // None of the signed-out taps may have sent a POST.
        assertFalse(server.stub.requests.drop(seen).any { it.startsWith("POST") })
    }

    /**
     * A comment made only of spaces keeps the send button disabled. With the server failing, both
     * a send and a like show the error, while the comment count stays 0 and the like count stays
     * 1.
     */
    @Test fun blankCommentIsNotSentAndFailedActionsKeepDataAndShowError() {
        rule.signIn("alice", "AlicePass123")
        rule.tapText("Новости")
        openNews(welcome)
        rule.typeInto("Написать комментарий", "   ")
        rule.onNodeWithContentDescription("Отправить").assertIsNotEnabled()
        server.stub.failing = true
        // hasSetTextAction finds the comment box, the only editable field on this screen, and
        // replaces the spaces instead of appending to them.
        rule.onNode(hasSetTextAction()).performTextReplacement("Не дойдёт")
        rule.onNodeWithContentDescription("Отправить").performClick()
        show(serverDown)
        show("Комментарии · 0")
        likeOf(welcome).performScrollTo().performClick()
        // Waits until the like request has finished; without this wait, the count check could pass
        // before the request had even failed.
        rule.waitUntil(10_000) { !rule.viewModel.newsDetail.actionLoading }
        show(serverDown)
        likeOf(welcome).assertTextEquals("1")
    }
}
