/*
 * Covers the app's start-up paths against an in-process Server: password sign-in with a wrong and
 * then a right password, registration with an invite code, restoring a saved session while the
 * server is down, and chat-list pinning and search. Each test builds its data with MessApi clients
 * and drives the login form through signIn. It then waits on texts on screen or on the AppState
 * screen and store.
 */
package mess.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.SendMessageRequest

@OptIn(ExperimentalTestApi::class)
class StartTest {
    @Test
    fun signInShowsTheChatsAndAWrongPasswordItsError() = runComposeUiTest {
        Server().use { server ->
            val (bob, _) = server.user("bob")
            val (_, anna) = server.user("anna")
            runBlocking {
                val chat = bob.createChat(CreateChatRequest(ChatType.DIRECT, listOf(anna.id)))
                bob.send(chat.id, SendMessageRequest("m1", "привет"))
            }
            val app = startApp()
            // The wrong password must show an error while the form stays, so the second signIn
            // fills the same fields.
            signIn(server, "anna", "wrong-password")
            waitForText("Неверный логин или пароль")
            signIn(server, "anna")
            waitForText("привет", substring = true)
            onNodeWithText("BOB").assertExists()
            onNodeWithText("Избранное").assertExists()
            assertIs<Screen.Main>(app.screen)
            // session.bin in appDataDir shows the session was written to disk.
            assertTrue(File(appDataDir, "session.bin").exists())
        }
    }

    @Test
    fun registrationWithACodeSignsIn() = runComposeUiTest {
        Server().use { server ->
            startApp()
            onNodeWithText("Регистрация").performClick()
            // The wrong code is typed before signIn fills the other fields and submits with
            // Создать аккаунт.
            field("Код приглашения").performTextInput("wrong")
            signIn(server, "carl", button = "Создать аккаунт")
            waitForText("Код приглашения неверный, истёк или уже использован")
            // startInvite is the stub's ready registration code; the !! throws when the stub has
            // none.
            field("Код приглашения").performTextReplacement(server.stub.startInvite!!)
            onNodeWithText("Создать аккаунт").performClick()
            waitForText("Избранное")
        }
    }

    @Test
    fun aSavedSessionStartsSignedInWithTheCachedChats() = runComposeUiTest {
        Server().use { server ->
            val anna = server.user("anna").second
            val first = startApp()
            signIn(server, "anna")
            waitForText("Избранное")
            // the cache of this server and user is written a moment after the list settles
            val cache = File(appDataDir, "cache-${server.url.hashCode().toUInt()}-${anna.id}.json")
            // Waits until the written cache holds the saved chat, so it can stand in for the
            // server.
            waitUntil(timeoutMillis = 30_000) { cache.exists() && "\"saved\"" in cache.readText() }
            // Closing the server leaves only the disk to restore from.
            server.close()
            // A second AppState built directly must start on the main screen from the saved
            // session.
            val again = runBlocking { AppState(kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default)) }
            val screen = assertIs<Screen.Main>(again.screen)
            waitUntil(timeoutMillis = 30_000) { screen.store.chats.value.any { it.type == ChatType.SAVED } }
            assertEquals(first.screen.let { (it as Screen.Main).store.me.id }, screen.store.me.id)
        }
    }

    @Test
    fun searchFiltersTheListAndPinningMovesAChatUp() = runComposeUiTest {
        Server().use { server ->
            val (bob, _) = server.user("bob")
            val (_, anna) = server.user("anna")
            runBlocking {
                val chat = bob.createChat(CreateChatRequest(ChatType.DIRECT, listOf(anna.id)))
                bob.send(chat.id, SendMessageRequest("m1", "новое сообщение"))
            }
            startApp()
            signIn(server, "anna")
            waitForText("BOB")
            // Before pinning, BOB with its newer message sits above Избранное.
            assertTrue(onNodeWithText("BOB").getBoundsInRoot().top < onNodeWithText("Избранное").getBoundsInRoot().top)

            onNodeWithText("Избранное").performMouseInput { rightClick() }
            onNodeWithText("Закрепить").performClick()
            // Pinning moves Избранное above BOB.
            waitUntil(timeoutMillis = 30_000) { onNodeWithText("Избранное").getBoundsInRoot().top < onNodeWithText("BOB").getBoundsInRoot().top }

            field("Поиск").performTextInput("bo")
            // Typing bo must hide Избранное while BOB stays listed.
            waitUntil(timeoutMillis = 30_000) { onAllNodes(androidx.compose.ui.test.hasText("Избранное")).fetchSemanticsNodes().isEmpty() }
            onNodeWithText("BOB").assertExists()
        }
    }
}
