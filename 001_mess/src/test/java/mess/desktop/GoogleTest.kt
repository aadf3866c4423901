/*
 * Exercises the Google sign-in flow of AppState against a server configured with a Google client
 * id. consentAs supplies the app's browser flow with consent given for a chosen email. newApp
 * deletes the saved session so each AppState starts on the login screen. The tests cover sign-up
 * with an invite, a later direct sign-in, linking through a password login, and refusal of a
 * mismatched PKCE verifier.
 */
package mess.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import mess.client.ApiError
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.stubs.StubConfig
import mess.stubs.consent

class GoogleTest {
    /**
     * consentAs relies on the resulting Google config carrying a desktopClientId and fails on
     * null.
     */
    private val config = StubConfig(googleClientId = "desktop-client")

    /** The app's own browser flow, with the stand-in browser giving consent as [email]. */
    private fun Server.consentAs(email: String): suspend (GoogleConfigDto) -> GoogleCredential = { google ->
        googleCredential(google.desktopClientId!!) { consent(it.toString(), url, email, "Gina G") }
    }

    /**
     * Deleting session.bin first keeps a session saved by an earlier app from signing the new
     * AppState in.
     */
    private fun newApp(): AppState {
        // a fresh start on the login screen
        File(appDataDir, "session.bin").delete()
        return AppState(CoroutineScope(Dispatchers.Default))
    }

    @Test
    fun anUnknownAccountRegistersWithAnInviteThenSignsInDirectly() = runBlocking {
        Server(config).use { server ->
            val app = newApp()
            // An unknown account yields a sign-up result with the name given at consent and a
            // ticket. The ticket plus the server's start invite then registers the user.
            val signup = app.googleSignIn(server.url, server.consentAs("gina@example.com"))!!
            assertEquals("Gina G", signup.name)
            app.registerWithGoogle(server.url, signup.ticket, server.stub.startInvite!!, "gina", signup.name)
            assertEquals("gina@example.com", assertIs<Screen.Main>(app.screen).store.me.googleEmail)

            val again = newApp()
            // A null result means the account was already known and signed in directly.
            assertNull(again.googleSignIn(server.url, server.consentAs("gina@example.com")))
            assertEquals("gina", assertIs<Screen.Main>(again.screen).store.me.login)
        }
    }

    @Test
    fun theSignUpTicketLinksAnExistingAccount() = runBlocking {
        Server(config).use { server ->
            server.user("anna")
            val app = newApp()
            val signup = app.googleSignIn(server.url, server.consentAs("anna@example.com"))!!
            // A password login that passes the ticket attaches the Google email to anna's existing
            // account.
            app.login(server.url, "anna", PASSWORD, signup.ticket)
            assertEquals("anna@example.com", assertIs<Screen.Main>(app.screen).store.me.googleEmail)
        }
    }

    @Test
    fun aCodeWithAnotherVerifierIsRefused() = runBlocking {
        Server(config).use { server ->
            val app = newApp()
            val e = assertFailsWith<ApiError> {
                // The credential is kept, but its PKCE verifier is swapped for a different
                // 64-character one.
                app.googleSignIn(server.url) { server.consentAs("x@example.com")(it).copy(pkceVerifier = "x".repeat(64)) }
            }
            assertEquals("invalid_google_token", e.code)
            // The failure leaves the app on the login screen.
            assertEquals(Screen.Login, app.screen)
        }
    }
}
