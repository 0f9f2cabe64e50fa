/*
 * Calls the app's repository directly against the stub server, with no UI, to check HTTP status
 * codes, error codes and token handling. failure runs a suspending call and returns the
 * ApiException it threw, so tests can read its status and code.
 */
package net.selvaro.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import net.selvaro.app.data.ApiException
import net.selvaro.app.data.SecureTokenStore
import net.selvaro.app.data.SelvaroRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The replacement API server, seen through the app's own repository. */
@RunWith(AndroidJUnit4::class)
class StubServerTest {
    companion object { @ClassRule @JvmField val server = StubRule() }

    @get:Rule val fresh = server.fresh()

    private val tokens = SecureTokenStore(ApplicationProvider.getApplicationContext())
    private val repository by lazy { SelvaroRepository.create(server.stub.apiBaseUrl, tokens) }

    /**
     * A call that succeeds leaves null, and a different exception type also fails the cast, so
     * either case errors the test.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    /**
     * A stored token the server does not know gets 401, after which the repository no longer
     * reports being signed in.
     */
    @Test fun badTokenIsRefusedWith401AndCleared() {
        tokens.saveToken("not-a-token")
        val error = failure { repository.me() }
        assertEquals(401, error.status)
        assertFalse(repository.isSignedIn())
    }

    /**
     * Registering an already seeded username gives 409 with the error code username_taken.
     */
    @Test fun badInputGetsTheErrorEnvelope() {
        val error = failure { repository.register("alice", "new@selvaro.test", "Password123", null) }
        assertEquals(409, error.status)
        assertEquals("username_taken", error.code)
    }

    @Test fun signedInAccountReadsItsProfile() = runBlocking {
        repository.acceptAuth(repository.login("alice", "AlicePass123"))
        assertEquals("alice", repository.me().user.username)
        assertTrue(repository.news().items.isNotEmpty())
    }
}
