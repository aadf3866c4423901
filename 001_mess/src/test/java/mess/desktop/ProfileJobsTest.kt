/*
 * Drives the desktop app's contacts, new-group, own-profile, user-profile, shared-tabs and
 * group-profile screens end to end against an in-process Server through the Compose UI test
 * harness. Each test first prepares users, contacts, chats and messages through MessApi clients
 * outside the app. It then starts the app with startApp, signs in through the login form with
 * signedIn, and steps the UI with clicks and text replacement. Server answers arrive
 * asynchronously, so each step is gated by waitForText, waitGone or waitUntil with a 30-second
 * limit rather than a fixed pause. Some checks read the AppState's Screen.Main store directly. The
 * private helpers at the end handle menu navigation, header and dialog-scroll lookups, cache-file
 * listing, pairing contacts, a small PNG and the Google-link consent step.
 */
package mess.desktop

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mess.client.MessApi
import mess.desktop.ui.SetGroupAvatar
import mess.desktop.ui.SetProfileAvatar
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.GoogleCredential
import mess.shared.SendMessageRequest
import mess.shared.UpdateProfileRequest
import mess.stubs.StubConfig

/**
 * runComposeUiTest and the ComposeUiTest matchers and actions are marked ExperimentalTestApi, so
 * the class opts in once for every test.
 */
@OptIn(ExperimentalTestApi::class)
class ProfileJobsTest {
    @Test
    fun contactsAddByCodeOpenADirectChatAndMakeCodes() = runComposeUiTest {
        Server().use { server ->
            val (bob, _) = server.user("bob")
            // Bob's contact code is made through his own client before the app starts, so it is
            // ready to paste after the two wrong codes.
            val bobCode = runBlocking { bob.createInvite().code }
            val app = startApp()
            // Signs in as the admin account that Server configures, so the contacts list starts
            // empty.
            signedIn(server, "admin")
            menu("Контакты")
            waitForText("Контактов пока нет.")
            onNodeWithText("Мой код для контакта").performClick()
            waitForText("Ваш код для добавления в контакты", substring = true)
            // Finds the user's own code as the single shown text of exactly eight capital letters
            // or digits; single throws if none or more than one such text is on screen.
            val own = shownTexts().single { it.matches(Regex("[A-Z0-9]{8}")) }
            field("Код контакта").performTextReplacement(own)
            onNodeWithText("Добавить").performClick()
            waitForText("Это ваш собственный код")
            // field matches a set-text node by its text, and after the replacement the field's
            // text is the own code, so it is found by that code rather than by its label.
            field(own).performTextReplacement("NOPE")
            onNodeWithText("Добавить").performClick()
            waitForText("Код приглашения неверный, истёк или уже использован")
            field("NOPE").performTextReplacement(bobCode)
            onNodeWithText("Добавить").performClick()
            // The contact appears under the display name Server.user gave it, the login in upper
            // case.
            waitForText("BOB")
            onNodeWithText("Создать код регистрации").performClick()
            waitForText("Код для регистрации", substring = true)
            onNodeWithText("Открыть").performClick()
            waitGone("Выберите чат")
            // The UI only closes its placeholder, so the store is checked to prove that a DIRECT
            // chat was really created.
            assertTrue(main(app).store.chats.value.any { it.type == ChatType.DIRECT })
        }
    }

    @Test
    fun newGroupNeedsATitleAndAMemberAndOpensWithItsSystemLine() = runComposeUiTest {
        Server().use { server ->
            val (anna, _) = server.user("anna")
            // Anna and Bob become contacts first, so Bob is offered as a member in the new-group
            // screen.
            contacts(anna, server.user("bob").first)
            startApp()
            signedIn(server, "anna")
            menu("Новая группа")
            waitForText("BOB")
            field("Название группы").performTextReplacement("Друзья")
            // A title alone is not enough: Создать stays disabled until a member is ticked.
            onNodeWithText("Создать").assertIsNotEnabled()
            // onNode requires exactly one match, so this relies on Bob being the only toggleable
            // candidate.
            onNode(isToggleable()).performClick()
            onNodeWithText("Создать").assertIsEnabled().performClick()
            waitGone("Выберите чат")
            waitForText("группу «Друзья»", substring = true)
        }
    }

    @Test
    fun myProfileSavesNameAndBioSetsAvatarUnlinksGoogleAndSignsOut() = runComposeUiTest {
        // googleClientId "desktop" matches the client_id that linkGoogle puts in the consent
        // request.
        Server(StubConfig(googleClientId = "desktop")).use { server ->
            val (anna, _) = server.user("anna")
            linkGoogle(server, anna, "anna@example.com")
            val app = startApp()
            signedIn(server, "anna")
            val store = main(app).store
            menu("Мой профиль")
            waitForText("@anna")
            // Types 70 characters so that the check below can show the stored name is cut to 64.
            field("Имя").performTextReplacement("Я".repeat(70))
            field("О себе").performTextReplacement("люблю чай")
            onNodeWithText("Сохранить").performClick()
            // The save is asynchronous, so the test waits on the bio reaching the store before it
            // reads the name.
            waitUntil(timeoutMillis = 30_000) { store.me.bio == "люблю чай" }
            assertEquals("Я".repeat(64), store.me.displayName)

            // The avatar is found by a content description equal to the display name, so the
            // matcher is built from the name already saved.
            val avatar = hasContentDescription(store.me.displayName)
            // The avatar job is run directly with a generated PNG rather than through the UI.
            runBlocking { SetProfileAvatar(store, png())() }
            waitUntil(timeoutMillis = 30_000) { onAllNodes(avatar).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Удалить").performClick()
            waitForText("Добавить аватар")
            waitGone(avatar)

            onNodeWithText("anna@example.com").assertExists()
            scrollTo("Отвязать Google").performClick()
            waitGone("anna@example.com")

            // The cache file must exist before sign-out, so the final wait proves that signing out
            // deletes it.
            waitUntil(timeoutMillis = 30_000) { cacheFiles().isNotEmpty() }
            scrollTo("Выйти").performClick()
            waitUntil(timeoutMillis = 30_000) { app.screen == Screen.Login && cacheFiles().isEmpty() }
        }
    }

    @Test
    fun userProfileFromAMemberShowsBioAndWritesAMessage() = runComposeUiTest {
        Server().use { server ->
            val (bob, _) = server.user("bob")
            val (anna, annaUser) = server.user("anna")
            contacts(anna, bob)
            // Bob sets his bio and creates the group before the app starts, so Друзья is in Anna's
            // list at sign-in.
            runBlocking {
                bob.updateProfile(UpdateProfileRequest(bio = "пишу код"))
                bob.createChat(CreateChatRequest(ChatType.GROUP, listOf(annaUser.id), "Друзья"))
            }
            val app = startApp()
            signedIn(server, "anna")
            onNodeWithText("Друзья").performClick()
            // The title shows both in the chat list and in the chat header; openHeader clicks the
            // header.
            openHeader("Друзья")
            waitForText("Информация о группе")
            onNodeWithText("BOB").performClick()
            waitForText("пишу код")
            onNodeWithText("@bob").assertExists()
            onNodeWithText("Написать сообщение").performClick()
            // hasText without substring matches only a text that is exactly Информация, not
            // Информация о группе.
            waitGone("Информация")
            assertTrue(main(app).store.chats.value.any { it.type == ChatType.DIRECT })
        }
    }

    @Test
    fun sharedTabsOfADirectChatPageIn() = runComposeUiTest {
        Server().use { server ->
            val (bob, _) = server.user("bob")
            val (_, anna) = server.user("anna")
            runBlocking {
                val chat = bob.createChat(CreateChatRequest(ChatType.DIRECT, listOf(anna.id)))
                // One file message and 35 link messages give both the Файлы and Ссылки tabs
                // content, while Медиа stays empty.
                val file = bob.upload(FileUploadSource(File.createTempFile("notes", ".txt").apply { writeText("notes") }))
                bob.send(chat.id, SendMessageRequest("f", "", listOf(file.id)))
                (1..35).forEach { bob.send(chat.id, SendMessageRequest("l$it", "https://e.com/$it")) }
            }
            startApp()
            signedIn(server, "anna")
            onNodeWithText("BOB").performClick()
            openHeader("BOB")
            onNodeWithText("Ссылки").performClick()
            // Links are listed newest first; reaching link 6 and then link 1 requires the list to
            // hold all 35 entries.
            waitForText("https://e.com/35")
            scrollTo("https://e.com/6")
            scrollTo("https://e.com/1")
            // The tab row is inside the scrolled dialog list, so Файлы is scrolled into view
            // before the click.
            scrollTo("Файлы").performClick()
            waitForText("notes", substring = true)
            onNodeWithText("Медиа").performClick()
            waitForText("Фото и видео пока нет")
        }
    }

    @Test
    fun groupProfileSortsMembersRenamesAddsRemovesAndLeaves() = runComposeUiTest {
        Server().use { server ->
            val (anna, _) = server.user("anna")
            // Names mix lower and upper case so the member sort can be checked as
            // case-insensitive.
            val others = listOf("bob" to "bob", "carl" to "CARL", "dave" to "DAVE", "zed" to "ZED").map { (login, name) ->
                server.user(login, name).also { contacts(anna, it.first) }.second
            }
            // Holding zed's event socket open on an IO coroutine is what makes the server report
            // zed as online.
            val online = CoroutineScope(Dispatchers.IO).apply { launch { server.api("zed").events({}, {}) } }
            // Waits until Anna's own contact list shows zed online before the group profile is
            // opened.
            waitUntil(timeoutMillis = 30_000) { runBlocking { anna.contacts().single { it.login == "zed" }.online } }
            // Dave is left out of the group so that he remains the one candidate for Добавить
            // участников.
            runBlocking { anna.createChat(CreateChatRequest(ChatType.GROUP, others.filter { it.login != "dave" }.map { it.id }, "Друзья")) }
            val app = startApp()
            signedIn(server, "anna")
            onNodeWithText("Друзья").performClick()
            openHeader("Друзья")
            waitForText("ANNA (вы)")
            onNodeWithText("владелец").assertExists()
            // online first, then by name whatever its case
            val rows = { listOf("ZED", "bob", "CARL").map { onNodeWithText(it).getBoundsInRoot().top } }
            // Gives the order up to 5 seconds to settle but swallows the timeout, so the next
            // assertion reports the actual order.
            runCatching { waitUntil(timeoutMillis = 5_000) { rows().let { it == it.sorted() } } }
            assertEquals(rows().sorted(), rows())
            // Cancelling the scope closes zed's socket for the rest of the test.
            online.cancel()
            // the owner removes others but not himself
            assertEquals(3, onAllNodes(hasContentDescription("Удалить из группы")).fetchSemanticsNodes().size)

            // The store is read to find the group's id, so later waits can follow this one chat.
            val store = main(app).store
            val chat = store.chats.value.first { it.type == ChatType.GROUP }
            // The rename field is found by its exact text Название.
            field("Название").performTextReplacement("Команда")
            onNodeWithText("Сохранить").performClick()
            waitUntil(timeoutMillis = 30_000) { store.chats.value.first { it.id == chat.id }.title == "Команда" }
            // As with the profile avatar, the group avatar job is run directly with a generated
            // PNG.
            runBlocking { SetGroupAvatar(store, chat, png())() }
            waitUntil(timeoutMillis = 30_000) { store.chats.value.first { it.id == chat.id }.avatarId != null }

            onNodeWithText("Добавить участников").performClick()
            waitForText("DAVE")
            onNodeWithText("Добавить").assertIsNotEnabled()
            onNode(isToggleable()).performClick()
            onNodeWithText("Добавить").performClick()
            // Anna plus the three members she added, plus Dave, gives 5 members.
            waitUntil(timeoutMillis = 30_000) { store.chats.value.first { it.id == chat.id }.members.size == 5 }

            // Picks the remove button whose parent row holds the text CARL, so exactly that member
            // is removed, which brings the count to 4.
            onNode(hasContentDescription("Удалить из группы") and hasParent(hasText("CARL"))).performClick()
            waitUntil(timeoutMillis = 30_000) { store.chats.value.first { it.id == chat.id }.members.size == 4 }

            scrollTo("Покинуть группу").performClick()
            // Leaving drops the chat from the store; the profile dialog must then close too.
            waitUntil(timeoutMillis = 30_000) { store.chats.value.none { it.id == chat.id } }
            waitGone("Информация о группе")
        }
    }
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.signedIn(server: Server, login: String) {
    signIn(server, login)
    // Избранное appears in the chat list, so it marks the main screen as loaded after sign-in.
    waitForText("Избранное")
}

@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.menu(item: String) {
    // The menu must be opened first; the item is only in the tree while it is shown.
    onNodeWithContentDescription("Меню").performClick()
    onNodeWithText(item).performClick()
}

/** Clicks the chat header: the right-most of the texts [title]. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.openHeader(title: String) {
    // Waits for at least two nodes with the title, the chat-list row and the header, before
    // choosing among them.
    waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(title).fetchSemanticsNodes().size > 1 }
    val nodes = onAllNodesWithText(title)
    val count = nodes.fetchSemanticsNodes().size
    (0 until count).maxBy { nodes[it].getBoundsInRoot().left.value }.let { nodes[it].performClick() }
}

/** Scrolls the open profile's list to [text]. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.scrollTo(text: String) =
    onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText(text)).let { onNodeWithText(text) }

/**
 * Without substring, this waits only on nodes whose whole text equals text.
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.waitGone(text: String) = waitGone(hasText(text))

/**
 * Polls every 30 seconds at most until no node matches; a timeout fails the test.
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.waitGone(matcher: SemanticsMatcher) =
    waitUntil(timeoutMillis = 30_000) { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

/** Every text on the screen, dialogs included. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.shownTexts(): List<String> = onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
    .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { t -> t.text } }

/**
 * Throws ClassCastException when the app is not on the main screen.
 */
private fun main(app: AppState) = app.screen as Screen.Main

/**
 * listFiles returns null when appDataDir is not a directory, and the !! then throws.
 */
private fun cacheFiles() = appDataDir.listFiles()!!.filter { it.name.startsWith("cache-") }

/** [a] and [b] become contacts. */
private fun contacts(a: MessApi, b: MessApi) = runBlocking { b.addContact(a.createInvite().code) }

/**
 * Writes an 8 by 8 RGB image as PNG to a temp file, enough for an avatar upload.
 */
private fun png() = File.createTempFile("avatar", ".png").also {
    ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
}

/** Links [email] to [api]'s account through the Google stand-in's consent step. */
private fun linkGoogle(server: Server, api: MessApi, email: String) = runBlocking {
    // 43 characters is the shortest verifier PKCE allows.
    val verifier = "v".repeat(43)
    // S256 challenge: base64url without padding of the SHA-256 of the verifier's bytes.
    val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
    // The same redirect is sent with the code to linkGoogle, so both requests agree.
    val redirect = "http://127.0.0.1/cb"
    // The consent endpoint's response body is read as the authorization code.
    val code = URI("${server.url}/google/consent?client_id=desktop&redirect_uri=$redirect&code_challenge=$challenge&code_challenge_method=S256&email=$email")
        .toURL().readText()
    api.linkGoogle(GoogleCredential(code, verifier, redirect))
}
