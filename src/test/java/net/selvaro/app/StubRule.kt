package net.selvaro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import net.selvaro.stub.SelvaroStub
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule

/**
 * A class rule: starts the replacement API server and points the app's base-URL setting at it
 * before Robolectric creates SelvaroApplication.
 */
class StubRule : ExternalResource() {
    lateinit var stub: SelvaroStub

    public override fun before() {
        stub = SelvaroStub().start()
        System.setProperty("selvaro.api.base", stub.apiBaseUrl)
        System.setProperty("javax.net.ssl.trustStore", stub.trustStoreFile().path)
        System.setProperty("javax.net.ssl.trustStorePassword", SelvaroStub.TRUST_STORE_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    public override fun after() = stub.shutdown()

    /** Per test, outside the activity's rule: the seed data again, then [setup]. */
    fun fresh(setup: SelvaroStub.() -> Unit = {}): TestRule = object : ExternalResource() {
        override fun before() = stub.run { reset(); setup() }
    }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.viewModel: SelvaroViewModel get() = ViewModelProvider(activity)[SelvaroViewModel::class.java]

fun AppRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.tapText(text: String) = onNodeWithText(text).performClick()

fun AppRule.typeInto(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

/** Signs in through the Profile tab and the auth screen, as a person would. */
fun AppRule.signIn(username: String, password: String) {
    waitForText("Профиль")
    onNodeWithText("Профиль").performClick()
    waitForText("Войти")
    tapText("Войти")
    waitForText("Логин")
    typeInto("Логин", username)
    typeInto("Пароль", password)
    onNodeWithText("Войти").performScrollTo().performClick()
    waitForText("Продолжить")
    tapText("Продолжить")
}
