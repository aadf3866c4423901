/*
 * Runs ChatStore against a server in the same process and checks that its state flows converge on
 * what the server holds: chats, messages, pending, typing, connection and profile. The events that
 * drive them are sends, retries, edits, forwards, list settings, paging, read marks, typing and
 * group changes. A test builds users with h.user and stores with h.store, acts through the store
 * or the raw MessApi, then waits with until or feed. Those helpers give up after ten seconds
 * instead of hanging. Each test that reads a feed calls open on that chat first. The last test
 * restarts a store from a ChatCache with the server stopped.
 */
package mess.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withTimeout
import kotlinx.io.readByteArray
import kotlinx.coroutines.runBlocking
import mess.shared.ChatDto
import mess.shared.ChatType
import mess.shared.CreateChatRequest
import mess.shared.MessageDto
import mess.shared.MessageKind
import mess.shared.SendMessageRequest
import mess.shared.SystemEvent

class ChatStoreTest {
    /**
     * Waits until the chat list contains the id, then picks that entry, so first cannot fail to
     * find it.
     */
    private suspend fun ChatStore.chat(id: Long): ChatDto = chats.until { list -> list.any { it.id == id } }.first { it.id == id }

    /**
     * Waits for [chatId]'s whole feed to meet [predicate], paging a partial one back from the top as the
     * open chat screen does: a refresh whose answer left before a newer message drops the feed, and that
     * message, merged before the refresh reopens it, starts a partial one.
     */
    private suspend fun ChatStore.feed(chatId: Long, predicate: (List<MessageDto>) -> Boolean = { true }): List<MessageDto> =
        withTimeout(10_000) {
            // Each emission that still has older pages calls loadOlder inline in the collector, so
            // later emissions reach further back. The first one that is complete and passes the
            // predicate ends the wait.
            messages.mapNotNull { it[chatId] }.onEach { if (it.hasOlder) loadOlder(chatId) }
                .first { !it.hasOlder && predicate(it.items) }.items
        }

    /**
     * Texts in feed order. olderPagesLoadUntilTheStart checks that this order runs oldest first.
     */
    private suspend fun ChatStore.texts(chatId: Long): List<String> = feed(chatId).map { it.text }

    @Test
    fun theChatListIsLoadedAndFollowsTheSocket() = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val bob = h.user("bob")
            val store = h.store(anna)
            // Waiting for ONLINE first means socket events from bob's send are not missed.
            store.connection.until { it == ConnectionState.ONLINE }
            // the saved chat is there from the start and reads as Избранное
            assertEquals("Избранное", store.chats.until { it.isNotEmpty() }.single().displayTitle(store.me))
            val direct = bob.first.createChat(CreateChatRequest(ChatType.DIRECT, listOf(anna.second.id)))
            bob.first.send(direct.id, SendMessageRequest("m1", "hi anna"))
            // Bob sent exactly one message, so unreadCount is 1. first with a lastMessage picks
            // the direct chat over the empty saved one.
            val chat = store.chats.until { list -> list.any { it.lastMessage?.text == "hi anna" && it.unreadCount == 1 } }
                .first { it.lastMessage != null }
            assertEquals(direct.id, chat.id)
            // The title comes from bob's display name, which Harness.user sets to the login in
            // upper case.
            assertEquals("BOB", chat.displayTitle(store.me))
        }
    }

    @Test
    fun aSentMessageIsDeliveredAndAFailedOneRetriedOnceOrDiscarded() = runBlocking {
        Harness().use { h ->
            val store = h.store(h.user("anna"))
            val saved = store.chats.until { it.isNotEmpty() }.single().id
            store.open(saved)
            // Sent with surrounding spaces; the wait below expects the delivered text to be
            // trimmed to hello.
            store.send(saved, "  hello  ")
            store.messages.until { it[saved]?.items?.any { m -> m.text == "hello" } == true }
            // The pending list empties once the send has gone through.
            store.pending.until { it.isEmpty() }

            // failures = 1 makes the first read of the attachment throw, so the entry is marked
            // failed. The retry reads successfully, and the count of exactly 1 checks that no
            // duplicate was sent.
            store.send(saved, "with file", listOf(BytesSource("a.txt", "abc".toByteArray(), failures = 1)))
            val failed = store.pending.until { it.singleOrNull()?.failed == true }.single()
            store.retry(failed.clientMsgId)
            store.pending.until { it.isEmpty() }
            assertEquals(1, store.texts(saved).count { it == "with file" })

            // With nine failing reads the entry stays failed, and the test discards it instead of
            // retrying.
            store.send(saved, "lost", listOf(BytesSource("b.txt", "x".toByteArray(), failures = 9)))
            val lost = store.pending.until { it.singleOrNull()?.failed == true }.single()
            store.discard(lost.clientMsgId)
            // Read directly, not awaited, so discard must have removed the entry by the time it
            // returns.
            assertTrue(store.pending.value.isEmpty())
            assertTrue("lost" !in store.texts(saved))
        }
    }

    @Test
    fun replyEditAndDelete() = runBlocking {
        Harness().use { h ->
            val store = h.store(h.user("anna"))
            val saved = store.chats.until { it.isNotEmpty() }.single().id
            store.open(saved)
            store.send(saved, "first line\nsecond")
            // The only message in the saved chat, with a two-line text.
            val original = store.messages.until { it[saved]?.items?.isNotEmpty() == true }[saved]!!.items.single()
            store.send(saved, "answer", replyTo = original)
            val reply = store.feed(saved) { it.size == 2 }.last()
            assertEquals(original.id, reply.replyTo)
            // The reply's quoted preview carries only the first line of the original text.
            assertEquals("first line", reply.reply?.text)

            store.edit(original, "changed")
            // The edited original is the oldest message, so it comes first in the feed.
            val edited = store.feed(saved).first()
            assertEquals("changed", edited.text)
            assertNotNull(edited.editedAt)
            store.delete(edited)
            // A deleted message stays in the feed, marked deleted.
            assertTrue(store.feed(saved) { it.first().deleted }.first().deleted)
        }
    }

    @Test
    fun forwardAndSaveToFavourites() = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val bob = h.user("bob")
            val store = h.store(anna)
            val direct = store.startDirect(bob.second.id)
            store.open(direct.id)
            val saved = store.chats.until { list -> list.any { it.type == ChatType.SAVED } }.first { it.type == ChatType.SAVED }.id
            store.open(saved)
            store.send(direct.id, "one")
            store.feed(direct.id) { it.size == 1 }
            store.send(direct.id, "two")
            val both = store.feed(direct.id) { it.size == 2 }
            // The messages are passed newest first, yet the saved chat must show them oldest
            // first.
            store.forward(both.reversed(), saved)
            assertEquals(listOf("one", "two"), store.texts(saved))
            // forwardedFrom holds the original sender's display name, ANNA.
            assertEquals("ANNA", store.feed(saved).first().forwardedFrom)
            store.saveToFavorites(both.first())
            // saveToFavorites appends another copy, after the two forwarded ones.
            assertEquals(listOf("one", "two", "one"), store.texts(saved))
        }
    }

    @Test
    fun pinArchiveAndMuteResortTheList(): Unit = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val bob = h.user("bob")
            val store = h.store(anna)
            val saved = store.chats.until { it.isNotEmpty() }.single()
            val direct = store.startDirect(bob.second.id)
            store.send(direct.id, "newer")
            // Sorted by chatOrder, the direct chat leads once its newer message arrives.
            store.chats.until { it.sortedWith(chatOrder).first().let { c -> c.id == direct.id && c.lastMessage != null } }
            store.pin(saved.id, true)
            // Pinning lifts the saved chat above the chat with the newer message; unpinning below
            // restores the order.
            store.chats.until { it.sortedWith(chatOrder).first().id == saved.id }
            store.pin(saved.id, false)
            store.chats.until { it.sortedWith(chatOrder).first().id == direct.id }
            store.archive(direct.id, true)
            store.chats.until { list -> list.any { it.id == direct.id && it.archived } }
            // Mute for 8 hours, then 0 unmutes, as ChatSettingsRequest defines.
            store.mute(direct.id, 8)
            store.chats.until { list -> list.any { it.id == direct.id && it.isMuted } }
            store.mute(direct.id, 0)
            store.chats.until { list -> list.any { it.id == direct.id && !it.isMuted } }
        }
    }

    @Test
    fun olderPagesLoadUntilTheStart() = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val saved = anna.first.chats().single().id
            // Sixty messages, m0 to m59, sent through the raw API with distinct client ids, before
            // the store exists.
            repeat(60) { anna.first.send(saved, SendMessageRequest("c$it", "m$it")) }
            val store = h.store(anna)
            store.chats.until { it.isNotEmpty() }
            store.open(saved)
            // Read without waiting, so open must have loaded the first page before it returned.
            val first = store.messages.value[saved]!!
            // The first page is partial and ends at the newest message, m59.
            assertTrue(first.hasOlder)
            assertEquals("m59", first.items.last().text)
            // Paging back through texts must yield all sixty messages in order.
            assertEquals((0 until 60).map { "m$it" }, store.texts(saved))
        }
    }

    @Test
    fun readMarksReachTheSender(): Unit = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val bob = h.user("bob")
            val annaStore = h.store(anna)
            val bobStore = h.store(bob)
            val direct = annaStore.startDirect(bob.second.id)
            annaStore.send(direct.id, "read me")
            val sent = annaStore.chats.until { list -> list.any { it.id == direct.id && it.lastMessage != null } }
                .first { it.id == direct.id }.lastMessage!!
            // Bob's store has to know the chat before it opens and marks it.
            bobStore.chat(direct.id)
            bobStore.open(direct.id)
            bobStore.markRead(direct.id)
            // Bob's own read position reaches the sent seq and his unread count drops to 0.
            bobStore.chats.until { list -> list.any { it.id == direct.id && it.lastReadSeq == sent.seq && it.unreadCount == 0 } }
            // The mark reaches anna as readByOthersSeq at or past the sent seq.
            annaStore.chats.until { list -> list.any { it.id == direct.id && it.readByOthersSeq >= sent.seq } }
        }
    }

    @Test
    fun typingIsShownToTheOtherSideForAWhile(): Unit = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val bob = h.user("bob")
            val annaStore = h.store(anna)
            val bobStore = h.store(bob)
            val direct = annaStore.startDirect(bob.second.id)
            // Both sockets must be online, or the typing event could be sent or arrive before
            // anyone listens.
            annaStore.connection.until { it == ConnectionState.ONLINE }
            bobStore.connection.until { it == ConnectionState.ONLINE }
            annaStore.typing(direct.id)
            bobStore.typing.until { it[direct.id]?.contains(anna.second.id) == true }
            // shown for five seconds
            bobStore.typing.until { it[direct.id]?.isEmpty() == true }
        }
    }

    @Test
    fun uploadDownloadAndExtendAFile() = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val api = anna.first
            // 2,500,000 bytes of a repeating pattern, larger than two 1 MiB steps.
            val data = ByteArray(2_500_000) { (it % 251).toByte() }
            val progress = mutableListOf<Long>()
            val up = api.upload(BytesSource("big.bin", data)) { sent, _ -> progress += sent }
            // Progress reports cumulative bytes per 1 MiB chunk: 1,048,576, then 2,097,152, then
            // the last 402,848 bytes bring it to 2,500,000.
            assertEquals(listOf(1_048_576L, 2_097_152L, 2_500_000L), progress)
            val store = h.store(anna)
            val saved = store.chats.until { it.isNotEmpty() }.single().id
            // A message with empty text and only the uploaded file attached.
            val message = api.send(saved, SendMessageRequest("f1", "", listOf(up.id)))
            val file = message.attachments.single()
            var got = ByteArray(0)
            // The callback receives the body channel and the declared length, which must equal the
            // upload size.
            api.download(file.id) { channel, length ->
                assertEquals(data.size.toLong(), length)
                got = channel.readRemaining().readByteArray()
            }
            assertTrue(data.contentEquals(got))
            store.open(saved)
            // Extending with null leaves the attachment with no expiry, as the wait below checks.
            store.extend(file, null)
            assertNull(store.messages.until { it[saved]?.items?.single()?.attachments?.single()?.expiresAt == null }[saved]!!.items.single().attachments.single().expiresAt)
        }
    }

    @Test
    fun groupsAreCreatedChangedAndLeft() = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val bob = h.user("bob")
            val carl = h.user("carl")
            val annaStore = h.store(anna)
            val bobStore = h.store(bob)
            val carlStore = h.store(carl)
            // Bob and carl each redeem a new invite from anna, so both become her contacts.
            for (other in listOf(bob, carl)) other.first.addContact(anna.first.createInvite().code)
            // Carl is left out here and added later, so the group gains a members_added event.
            val group = annaStore.createGroup("Team", listOf(bob.second.id))
            annaStore.chats.until { it.sortedWith(chatOrder).first().id == group.id }
            annaStore.open(group.id)
            val created = annaStore.feed(group.id).single()
            assertEquals(MessageKind.SYSTEM, created.kind)
            // systemText renders the creation event from the creator's own point of view.
            assertEquals("Вы создали группу «Team»", systemText(created.text, group, anna.second.id))

            annaStore.addMembers(group.id, listOf(carl.second.id))
            carlStore.chat(group.id)
            annaStore.removeMember(group.id, carl.second.id)
            // Once removed, the group disappears from carl's list.
            carlStore.chats.until { list -> list.none { it.id == group.id } }

            bobStore.chat(group.id)
            bobStore.leave(group.id)
            bobStore.chats.until { list -> list.none { it.id == group.id } }
            // With carl removed and bob gone, anna is the only member left.
            annaStore.chats.until { list -> list.first { it.id == group.id }.members.map { it.id } == listOf(anna.second.id) }
            annaStore.open(group.id)
            // The four system messages carry SystemEvent JSON in their text; their event names
            // give the order of group changes.
            val events = annaStore.feed(group.id) { it.size == 4 }
                .map { anna.first.json.decodeFromString(SystemEvent.serializer(), it.text).event }
            assertEquals(listOf("created", "members_added", "member_removed", "member_left"), events)
        }
    }

    @Test
    fun theCacheIsRestoredForTheSameUserOnly() = runBlocking {
        Harness().use { h ->
            val anna = h.user("anna")
            val cache = MemoryCache()
            val store = h.store(anna, cache)
            val saved = store.chats.until { it.isNotEmpty() }.single().id
            store.setDraft(saved, "draft")
            // Polls the cache until the snapshot written after the draft contains it.
            withTimeoutText { cache.text?.contains("draft") == true }
            // With the server stopped, the new store below can only get its chats from the cache.
            h.server.stop()
            val again = ChatStore(anna.first, anna.second, h.scope, cache).also { it.start() }
            assertEquals(saved, again.chats.until { it.isNotEmpty() }.single().id)
            withTimeoutText { again.draft(saved) == "draft" } // drafts are restored just after the chats
            // Same cache, but another user id: the snapshot must not be restored for it, and half
            // a second is given for any restore to show.
            val stranger = ChatStore(anna.first, anna.second.copy(id = 999), h.scope, cache).also { it.start() }
            delay(500)
            assertTrue(stranger.chats.value.isEmpty())
        }
    }

    /**
     * Polls a plain condition every 100 ms for up to ten seconds, for values that are not flows.
     */
    private suspend fun withTimeoutText(done: () -> Boolean) = kotlinx.coroutines.withTimeout(10_000) {
        while (!done()) delay(100)
    }
}
