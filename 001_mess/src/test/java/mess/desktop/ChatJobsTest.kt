/*
 * Runs the desktop app end to end against a Server started for each test, driving it with Compose
 * UI test actions. Separate MessApi clients for bob and anna prepare chats and check what reached
 * the server. Each test builds a Duo with duo() and may seed messages; openAsAnna then starts the
 * app, signs in and opens the chat before any interaction. The private helpers find nodes by the
 * text they show: menu opens a message's context menu, composer and composerHas address the last
 * text field, and inView checks on-screen position. Waits poll with waitUntil, most with a
 * 30-second limit, because sends, loads and pushes arrive asynchronously.
 */
package mess.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import mess.client.ChatStore
import mess.client.ConnectionState
import mess.client.MessApi
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.MessageDto
import mess.shared.SendMessageRequest
import mess.shared.UserDto

/**
 * runComposeUiTest and the ComposeUiTest extensions used below are experimental test APIs and need
 * this opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class ChatJobsTest {
    /** Bob and Anna, each with a client outside the app, and their direct chat. */
    private class Duo(val bob: MessApi, val bobUser: UserDto, val anna: MessApi, val annaUser: UserDto, val chat: ChatDto) {
        /**
         * Calls messagesBefore with a null cursor through bob's client. The assertions below
         * expect the chat's messages back in the order they were sent.
         */
        fun messages(): List<MessageDto> = runBlocking { bob.messagesBefore(chat.id, null).messages }
        /**
         * The first request field gets the text plus System.nanoTime(), so repeating the same text
         * still yields a different value there. The text itself is sent unchanged.
         */
        fun send(api: MessApi, text: String, replyTo: Long? = null, fileIds: List<String> = emptyList()) =
            runBlocking { api.send(chat.id, SendMessageRequest(text + System.nanoTime(), text, fileIds, replyTo)) }
    }

    /** [Duo] with Bob's [texts] sent into the chat. */
    private fun duo(server: Server, vararg texts: String): Duo {
        // server.user returns a client together with its user; bob and anna are separate accounts
        // on this server.
        val (bob, bobUser) = server.user("bob")
        val (anna, annaUser) = server.user("anna")
        // Bob creates the direct chat, naming anna as the only other member.
        val chat = runBlocking { bob.createChat(CreateChatRequest(ChatType.DIRECT, listOf(annaUser.id))) }
        return Duo(bob, bobUser, anna, annaUser, chat).also { p -> texts.forEach { p.send(bob, it) } }
    }

    /** The app signed in as Anna with the chat [title] open and its messages shown. */
    private fun ComposeUiTest.openAsAnna(server: Server, chatId: Long, title: String = "BOB") {
        // The app starts, signs in as anna and waits for title in the chat list. The first node
        // with that title is taken as the chat row and clicked.
        val app = startApp()
        signIn(server, "anna")
        waitForText(title)
        onAllNodesWithText(title).onFirst().performClick()
        // Waits until the app's store holds messages for chatId. The cast fails the test if the
        // app is not on the main screen.
        waitUntil(timeoutMillis = 30_000) { (app.screen as Screen.Main).store.messages.value[chatId] != null }
        waitForIdle()
    }

    /** The last node showing [text]: the chat pane's copy rather than the list's preview. */
    private fun ComposeUiTest.last(text: String) = onAllNodesWithText(text).onLast()

    /**
     * Waits for message to appear, right-clicks the pane's copy to open its context menu, then
     * picks item.
     */
    private fun ComposeUiTest.menu(message: String, item: String) {
        waitForText(message)
        last(message).performMouseInput { rightClick() }
        onNodeWithText(item).performClick()
    }

    /**
     * An immediate check with no waiting; substring lets hasText match part of a node's text.
     */
    private fun ComposeUiTest.shown(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /** True when a node showing [text] lies whole inside the chat pane's message list. */
    private fun ComposeUiTest.inView(text: String): Boolean {
        // The last node with a scroll-to-index action is taken as the message list. A node counts
        // when its left edge, top and bottom lie within the list's bounds; the right edge is not
        // checked.
        val list = onAllNodes(hasScrollToIndexAction()).onLast().fetchSemanticsNode().boundsInRoot
        return onAllNodesWithText(text).fetchSemanticsNodes().any {
            it.positionInRoot.x >= list.left && it.positionInRoot.y >= list.top && it.positionInRoot.y + it.size.height <= list.bottom
        }
    }

    /**
     * Polls for up to 30 seconds until no node shows text at all.
     */
    private fun ComposeUiTest.gone(text: String) = waitUntil(timeoutMillis = 30_000) { !shown(text) }

    /**
     * The last node that accepts text input is treated as the message box.
     */
    private fun ComposeUiTest.composer() = onAllNodes(hasSetTextAction()).onLast()

    /**
     * Exactly one text field must show text, so text found in two fields at once does not count.
     */
    private fun ComposeUiTest.composerHas(text: String) = onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().size == 1

    /**
     * Presses a bare Enter in the message box, which the tests treat as send.
     */
    private fun ComposeUiTest.enter() = composer().performKeyInput { pressKey(Key.Enter) }

    @Test
    fun openingAChatShowsItsHistoryLoadsOlderPagesAndMarksItRead() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server)
            (1..40).forEach { p.send(p.bob, "m$it") }
            // Anna adds bob as a contact through an invite he creates, before the group is made.
            runBlocking { p.anna.addContact(p.bob.createInvite().code) }
            val group = runBlocking { p.bob.createChat(CreateChatRequest(ChatType.GROUP, listOf(p.annaUser.id), "Команда")) }
            // Bob writes 60 group messages, each with a fixed first field g1 to g60.
            runBlocking { (1..60).forEach { p.bob.send(group.id, SendMessageRequest("g$it", "сообщение $it")) } }
            openAsAnna(server, group.id, "Команда")
            // "2 участн." is the member count in the group header: bob and anna.
            waitForText("2 участн.")
            // the group's first line is on the second page
            waitUntil(timeoutMillis = 20_000) {
                // Each poll scrolls the message list up by 10 at its centre, so loading continues
                // until the group's creation line appears.
                onAllNodes(hasScrollToIndexAction()).onLast().performMouseInput { moveTo(center); scroll(-10f) }
                shown("BOB создал(а) группу «Команда»")
            }
            waitForText("Сегодня")
            // Polls bob's chat list until readByOthersSeq reaches 61, showing that viewing the
            // group as anna sent a read mark.
            waitUntil(timeoutMillis = 30_000) { runBlocking { p.bob.chats() }.first { it.id == group.id }.readByOthersSeq == 61L }
            // the direct chat opens at its newest message, and follows a new one while there
            onAllNodesWithText("BOB").onFirst().performClick()
            // m40 is the direct chat's newest message. It must lie inside the list's visible
            // bounds, not merely be composed.
            waitUntil(timeoutMillis = 30_000) { inView("m40") }
            p.send(p.bob, "новое")
            // A message that arrives while the chat is open must scroll into view.
            waitUntil(timeoutMillis = 30_000) { inView("новое") }
        }
    }

    @Test
    fun enterSendsShiftEnterBreaksTheLineBlankIsIgnoredAndEachChatKeepsItsDraft() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "привет")
            openAsAnna(server, p.chat.id)
            // Blank input followed by Enter must send nothing.
            composer().performTextInput("   ")
            enter()
            composer().performTextReplacement("строка 1")
            // Shift+Enter inserts a line break instead of sending.
            composer().performKeyInput { withKeyDown(Key.ShiftLeft) { pressKey(Key.Enter) } }
            composer().performTextInput("строка 2")
            enter()
            waitForText("строка 1\nстрока 2")
            // The server holds only the seed message and one two-line message. So the blank Enter
            // sent nothing, and Shift+Enter did not split the message.
            assertEquals(listOf("привет", "строка 1\nстрока 2"), p.messages().map { it.text })

            composer().performTextInput("черновик")
            // Switching chats keeps the typed text as the draft of bob's chat, and the chat list
            // shows it as a draft preview.
            onNodeWithText("Избранное").performClick()
            waitForText("Черновик: черновик")
            composer().performTextInput("второй")
            // Back in bob's chat its draft returns, and the favourites chat later restores its own
            // draft, so drafts are kept per chat.
            last("BOB").performClick()
            waitUntil(timeoutMillis = 30_000) { composerHas("черновик") }
            onAllNodesWithText("Избранное").onFirst().performClick()
            waitUntil(timeoutMillis = 30_000) { composerHas("второй") }
        }
    }

    @Test
    fun aFailedSendCanBeDiscardedOrRetriedAndARetryDeliversOnce() = runComposeUiTest {
        Server(port = freePort()).use { server ->
            val p = duo(server, "привет")
            openAsAnna(server, p.chat.id)
            // With the stub stopped, the next send fails and the message stays on screen marked as
            // not sent.
            server.stub.stop()
            composer().performTextInput("лишнее")
            enter()
            waitForText("Не отправлено")
            // Discarding removes the failed message from the screen altogether.
            onNodeWithText("Удалить").performClick()
            gone("лишнее")
            composer().performTextInput("повтор")
            enter()
            waitForText("Не отправлено")
            // With the stub running again, a retry must deliver the message.
            server.stub.start()
            onNodeWithText("Повторить").performClick()
            gone("Не отправлено")
            waitUntil(timeoutMillis = 30_000) { p.messages().any { it.text == "повтор" } }
            // One copy on the server and one node on screen show that the retry neither lost nor
            // duplicated the message.
            assertEquals(listOf("привет", "повтор"), p.messages().map { it.text })
            assertEquals(1, onAllNodesWithText("повтор").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun aReplyByDoubleClickOrMenuCarriesTheQuote() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "вопрос", "ещё")
            openAsAnna(server, p.chat.id)
            // A reply started from the menu shows a banner naming bob. Cancelling clears it before
            // the double-click route is tried.
            menu("ещё", "Ответить")
            waitForText("В ответ BOB")
            onNodeWithContentDescription("Отменить").performClick()
            gone("В ответ BOB")
            // Double-clicking a message starts a reply to it.
            last("вопрос").performMouseInput { doubleClick() }
            waitForText("В ответ BOB")
            composer().performTextInput("ответ")
            enter()
            // Sending clears the reply banner.
            gone("В ответ BOB")
            waitUntil(timeoutMillis = 30_000) { p.messages().any { it.text == "ответ" } }
            val question = p.messages().first { it.text == "вопрос" }
            // The sent reply must reference the question's id, not the id of the later message.
            assertEquals(question.id, p.messages().first { it.text == "ответ" }.replyTo)
            assertEquals(2, onAllNodesWithText("вопрос").fetchSemanticsNodes().size) // the message and the quote
        }
    }

    @Test
    fun clickingAQuoteOfAnUnloadedMessageLoadsOlderPagesAndScrollsToIt() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "самое первое", "второе")
            val first = p.messages().first()
            (1..60).forEach { p.send(p.bob, "m$it") }
            // The last message, sent after 60 fillers, quotes the very first one.
            p.send(p.bob, "ответ на первое", replyTo = first.id)
            openAsAnna(server, p.chat.id)
            waitForText("самое первое")
            // The first text shows only inside the quote, and its neighbour has not been loaded.
            assertFalse(shown("второе"))
            // onNodeWithText requires a single match, which here is the quote. Clicking it must
            // page back until the original and its neighbour show.
            onNodeWithText("самое первое").performClick()
            waitForText("второе")
        }
    }

    @Test
    fun aSearchHitOpensItsChatAtTheMessage() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "искомое", "после")
            (1..40).forEach { p.send(p.bob, "m$it") }
            startApp()
            signIn(server, "anna")
            waitForText("BOB")
            // Typing part of a word in the chat-list search produces results with a messages
            // section.
            field("Поиск").performTextInput("иском")
            waitForText("Сообщения")
            // The hit opens the chat at that message, so "после" comes into view even though 40
            // newer messages follow it.
            last("искомое").performClick()
            waitForText("после")
        }
    }

    @Test
    fun ownMessagesAreEditedAndDeletedForBothSidesOthersOfferNeither() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "чужое")
            p.send(p.anna, "моё")
            openAsAnna(server, p.chat.id)
            // Bob's message offers a reply but neither edit nor delete.
            last("чужое").performMouseInput { rightClick() }
            waitForText("Ответить")
            assertFalse(shown("Изменить") || shown("Удалить"))
            // Choosing reply also closes the menu.
            onNodeWithText("Ответить").performClick()

            // A draft typed before the edit must survive it.
            composer().performTextInput("черновик")
            menu("моё", "Изменить")
            waitForText("Редактирование")
            // Editing loads the message into the composer. Replacing the text and pressing Enter
            // saves the edit instead of sending a new message.
            composer().performTextReplacement("моё исправлено")
            enter()
            // The edited mark is part of the message meta, so only part of the node's text is
            // matched.
            waitForText("изм.", substring = true)
            waitUntil(timeoutMillis = 30_000) { composerHas("черновик") } // the draft outlives the edit
            // The server must hold the new text with editedAt set.
            waitUntil(timeoutMillis = 30_000) { p.messages().any { it.text == "моё исправлено" && it.editedAt != null } }

            menu("моё исправлено", "Удалить")
            waitForText("Сообщение удалено")
            // Anna's only message must be marked deleted on the server, not just hidden on screen.
            waitUntil(timeoutMillis = 30_000) { p.messages().first { it.senderId == p.annaUser.id }.deleted }
        }
    }

    @Test
    fun theSelectionBarForwardsAndDeletesOnlyWhenAllAreOwn() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "б1")
            p.send(p.anna, "а1")
            p.send(p.anna, "а2")
            openAsAnna(server, p.chat.id)
            // Selecting one of anna's own messages offers deleting 1.
            menu("а1", "Выбрать")
            waitForText("Удалить 1")
            // Adding bob's message makes the bar offer forwarding 2 but no delete, because not
            // every selected message is anna's.
            last("б1").performClick()
            waitForText("Переслать 2")
            assertFalse(shown("Удалить 2"))
            // Bob's message is deselected and anna's second one selected, so deleting 2 is offered
            // again.
            last("б1").performClick()
            last("а2").performClick()
            onNodeWithText("Удалить 2").performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Сообщение удалено").fetchSemanticsNodes().size == 2 }
            // In send order, bob's message stays and both of anna's are deleted.
            assertEquals(listOf(false, true, true), p.messages().map { it.deleted })
        }
    }

    @Test
    fun forwardGoesToAChatPickedWithSearchAndFavouritesGetACopy() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "раз", "два", "три")
            openAsAnna(server, p.chat.id)
            menu("раз", "Выбрать")
            last("два").performClick()
            onNodeWithText("Переслать 2").performClick()
            // The forward picker's search field is the last text field, and typing into it filters
            // the chats.
            onAllNodes(hasSetTextAction()).onLast().performTextInput("Избр")
            // the picker drops Bob's chat; the list's row stays
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("BOB").fetchSemanticsNodes().size == 1 }
            // The last "Избранное" node is the picker's row, which receives the two forwarded
            // messages.
            last("Избранное").performClick()
            // The third message goes to favourites through its own menu item and also appears as
            // forwarded from bob.
            menu("три", "В избранное")
            onAllNodesWithText("Избранное").onFirst().performClick()
            // Favourites then holds three messages labelled as forwarded from bob.
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Переслано от BOB").fetchSemanticsNodes().size == 3 }
            assertTrue(shown("раз") && shown("два"))
        }
    }

    @Test
    fun filesShowAsPreviewOrRowDownloadWithoutClobberingAndTheOwnerExtendsThem() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server)
            val dir = File(System.getProperty("user.home"), "files").apply { mkdirs() } // inside target/
            // A 64×32 PNG, so its width can be checked after upload.
            val picture = File(dir, "pic.png").also { ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", it) }
            val notes = File(dir, "notes.txt").also { it.writeText("заметки") }
            val image = runBlocking { p.bob.upload(FileUploadSource(picture)) }
            // Sending with empty text makes the picture message media-only.
            p.send(p.bob, "", fileIds = listOf(image.id))
            val doc = runBlocking { p.anna.upload(FileUploadSource(notes)) }
            p.send(p.anna, "", fileIds = listOf(doc.id))
            // Each message carries exactly one attachment. The picture must have a server
            // thumbnail and a recorded width of 64.
            val sent = p.messages().map { it.attachments.single() }
            assertNotNull(sent[0].thumbnailId)
            assertEquals(64, sent[0].width)
            // Downloads is emptied, then a notes.txt with other text is put there, which the
            // download must not overwrite.
            val downloads = File(System.getProperty("user.home"), "Downloads").apply { deleteRecursively(); mkdirs() }
            File(downloads, "notes.txt").writeText("старое")

            openAsAnna(server, p.chat.id)
            // The picture is drawn once as a preview and found through its file name, used as the
            // content description.
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithContentDescription("pic.png").fetchSemanticsNodes().size == 1 }
            onNodeWithText("ещё 30 дн.").assertExists() // Bob's picture: a badge that Anna cannot extend
            onNodeWithContentDescription("pic.png").performClick()
            // Clicking the preview saves pic.png into Downloads.
            waitUntil(timeoutMillis = 30_000) { File(downloads, "pic.png").exists() }
            onNodeWithContentDescription("pic.png").performClick() // opening fails here, quietly
            onNodeWithText("notes.txt").performClick()
            // Because of the name clash, the download is saved as "notes (2).txt" with the
            // uploaded content.
            waitUntil(timeoutMillis = 30_000) { File(downloads, "notes (2).txt").takeIf { it.exists() }?.readText() == "заметки" }
            // The existing file keeps its text.
            assertEquals("старое", File(downloads, "notes.txt").readText())

            // Anna owns notes.txt, so she can extend it: 7 more days on top of 30 gives 37, and
            // then she keeps it with no limit.
            onNodeWithText("Хранить дольше").performClick()
            onNodeWithText("Хранить ещё 7 дней").performClick()
            waitForText("ещё 37 дн.", substring = true)
            onNodeWithText("Хранить дольше").performClick()
            onNodeWithText("Хранить бессрочно").performClick()
            waitForText("хранится бессрочно", substring = true)
        }
    }

    @Test
    fun typingShowsOnTheOtherSideAndPresenceFollowsTheConnection() = runComposeUiTest {
        Server().use { server ->
            val p = duo(server, "привет")
            openAsAnna(server, p.chat.id)
            // Bob has not connected yet, so anna sees him as last seen long ago.
            waitForText("был(а) давно")
            // A separate ChatStore in its own scope gives bob a live connection, which the test
            // later cuts by cancelling that scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val bobStore = ChatStore(p.bob, p.bobUser, scope).also { it.start() }
            waitUntil(timeoutMillis = 30_000) { bobStore.connection.value == ConnectionState.ONLINE }
            waitForText("в сети")
            // Bob's typing signal appears in anna's view and then goes away on its own.
            runBlocking { bobStore.typing(p.chat.id) }
            waitForText("печатает…")
            gone("печатает…")
            composer().performTextInput("п")
            // Anna typing one letter must show up in bob's typing map for this chat.
            waitUntil(timeoutMillis = 30_000) { p.annaUser.id in bobStore.typing.value[p.chat.id].orEmpty() }
            // Cancelling the scope drops bob's connection, and his status changes to just seen.
            scope.cancel()
            waitForText("был(а) только что")
        }
    }
}
