/*
 * Covers account flows against a server running in the same process: sign-in and the saved
 * session, registration by invite, refreshing an access token and signing out when a refresh is
 * refused, contact invites, and profile edits. Each test runs inside runBlocking and wraps a
 * Harness in use, so the server is stopped and the harness scope cancelled even when an assertion
 * throws. A client is a MessApi paired with the UserDto it signed in or registered as.
 * MemoryTokens lets a test read, copy and compare the session that the client keeps.
 */
package mess.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mess.shared.RegisterRequest
import mess.stubs.StubConfig

class AccountsTest {
    @Test
    fun signInSavesTheSessionAndAWrongPasswordIsRefused() = runBlocking {
        Harness().use { h ->
            val tokens = MemoryTokens()
            val (api, me) = h.signIn("admin", tokens = tokens)
            assertEquals("admin", me.login)
            // Login both returns the user and saves it in the token store, so the stored session
            // names the same user.
            assertEquals(me, tokens.session?.user)
            assertEquals(me.id, api.me().id)
            // This call gets its own fresh MemoryTokens by default, so the refused attempt leaves
            // the first session untouched; describe then maps the error to the user-facing text.
            val e = assertFailsWith<ApiError> { h.signIn("admin", "wrong-password") }
            assertEquals("Неверный логин или пароль", describe(e))
        }
    }

    @Test
    fun registerNeedsAValidInviteAndFallsBackToTheLoginForName() = runBlocking {
        Harness().use { h ->
            val code = h.inviteCode()
            // A blank display name is sent, and the test expects the login to be used as the name.
            val user = h.api().register(RegisterRequest(code, "anna", PASSWORD, " ", device))
            assertEquals("anna", user.displayName)
            val e = assertFailsWith<ApiError> { h.api().register(RegisterRequest("nope", "bob", PASSWORD, "Bob", device)) }
            assertEquals("invalid_invite", e.code)
        }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndARefusedRefreshSignsOut() = runBlocking {
        // With a one-second access lifetime, the 1.5-second delays below are enough to make the
        // current access token stale.
        Harness(StubConfig(accessTtlSeconds = 1)).use { h ->
            val tokens = MemoryTokens()
            val (api, me) = h.signIn("admin", tokens = tokens)
            val first = tokens.session!!
            delay(1_500)
            // The call still succeeds after expiry, and the stored access token has changed, which
            // shows the client refreshed and saved the new pair.
            assertEquals(me.id, api.me().id)
            assertNotEquals(first.accessToken, tokens.session!!.accessToken)

            // the refresh token is revoked by a logout elsewhere: the next refresh is refused
            val stale = MemoryTokens().apply { session = tokens.session }
            api.logout()
            val signedOut = CompletableDeferred<Unit>()
            // This client works from the stale copy, and its onUnauthorized hook completes
            // signedOut.
            val other = h.api(stale) { signedOut.complete(Unit) }
            // Waiting past the TTL again makes the copied access token stale too, so the next
            // request has to try the revoked refresh token.
            delay(1_500)
            // the store's socket is the first to meet the refusal
            ChatStore(other, me, h.scope).start()
            withTimeout(10_000) { signedOut.await() }
            // After the refusal the session is cleared from the store, and later calls fail with
            // status 401.
            assertNull(stale.session)
            assertEquals(401, assertFailsWith<ApiError> { other.chats() }.status)
        }
    }

    @Test
    fun contactCodesConnectTwoUsers() = runBlocking {
        Harness().use { h ->
            val (anna, _) = h.user("anna")
            val (bob, bobUser) = h.user("bob")
            val code = anna.createInvite().code
            // A user cannot redeem their own invite code.
            assertEquals("own_invite", assertFailsWith<ApiError> { anna.addContact(code) }.code)
            assertEquals("invalid_invite", assertFailsWith<ApiError> { bob.addContact("nope") }.code)
            bob.addContact(code)
            // Redeeming the code links both sides, so bob appears in anna's contacts.
            assertEquals(listOf(bobUser.id), anna.contacts().map { it.id })
            assertEquals("admin_only", assertFailsWith<ApiError> { anna.createAdminInvite() }.code)
        }
    }

    @Test
    fun profileAndAvatarAreSaved() = runBlocking {
        Harness().use { h ->
            val user = h.user("anna")
            val store = h.store(user)
            store.updateProfile("Anna K", "hello")
            assertEquals("hello", store.profile.value.bio)
            assertEquals("Anna K", user.first.profile(user.second.id).displayName)
            // 300 bytes of payload given as image/png; the profile then carries an avatar id until
            // removeAvatar clears it.
            store.setAvatar(BytesSource("me.png", ByteArray(300) { it.toByte() }, "image/png"))
            assertNotNull(store.profile.value.avatarId)
            store.removeAvatar()
            assertNull(store.profile.value.avatarId)
        }
    }
}
