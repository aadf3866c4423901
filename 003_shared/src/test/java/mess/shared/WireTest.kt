/*
 * Fixes the JSON shape of shared types. WsEvent subclasses are chosen by their type tag, and
 * unknown keys are accepted only with ignoreUnknownKeys. Enums travel as lowercase serial names,
 * and fields left at their defaults are not written.
 */
package mess.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class WireTest {
    /**
     * The default Json refuses unknown keys.
     */
    private val strict = Json
    private val lenient = Json { ignoreUnknownKeys = true }

    /**
     * Every event is decoded with the lenient Json.
     */
    private fun event(text: String) = lenient.decodeFromString(WsEvent.serializer(), text)

    @Test
    fun wsEventsDecodeByTheirTypeTag() {
        assertEquals(WsEvent.ChatUpdated(1, 5), event("""{"type":"chat.updated","chatId":1,"lastSeq":5}"""))
        assertEquals(WsEvent.ChatRead(1, 2, 3), event("""{"type":"chat.read","chatId":1,"userId":2,"seq":3}"""))
        assertEquals(WsEvent.ChatRemoved(4), event("""{"type":"chat.removed","chatId":4}"""))
        // A missing second field decodes to 0.
        assertEquals(WsEvent.Typing(7, 0), event("""{"type":"typing","chatId":7}"""))
        assertEquals(WsEvent.Presence(2, false, null), event("""{"type":"presence","userId":2,"online":false}"""))
        assertEquals(WsEvent.ChatsChanged, event("""{"type":"chats.changed"}"""))
        // what the client sends decodes back to the same case
        val typing: WsEvent = WsEvent.Typing(9)
        // Declared as WsEvent, so encoding goes through the polymorphic serializer and writes the
        // type tag.
        assertEquals(typing, event(lenient.encodeToString(WsEvent.serializer(), typing)))
    }

    @Test
    fun unknownFieldsAreIgnoredOnlyByTheLenientJson() {
        val text = """{"type":"chat.removed","chatId":4,"extra":true}"""
        assertEquals(WsEvent.ChatRemoved(4), event(text))
        assertFailsWith<SerializationException> { strict.decodeFromString(WsEvent.serializer(), text) }
        // An unknown type tag fails even with the lenient Json.
        assertFailsWith<SerializationException> { event("""{"type":"no.such","chatId":4}""") }
    }

    @Test
    fun enumsTravelAsLowercaseNames() {
        val request = CreateChatRequest(ChatType.GROUP, listOf(1, 2), "Team")
        // Fields are written in declaration order, with the type as its lowercase name.
        assertEquals("""{"type":"group","memberIds":[1,2],"title":"Team"}""", strict.encodeToString(CreateChatRequest.serializer(), request))
        assertEquals(ChatType.SAVED, strict.decodeFromString(ChatType.serializer(), "\"saved\""))
        assertEquals("\"registration\"", strict.encodeToString(InviteKind.serializer(), InviteKind.REGISTRATION))
        assertEquals("\"owner\"", strict.encodeToString(MemberRole.serializer(), MemberRole.OWNER))
        // Serial names are case sensitive, so the upper-case name is refused.
        assertFailsWith<SerializationException> { strict.decodeFromString(ChatType.serializer(), "\"GROUP\"") }
        // Null fields are defaults, so only muteHours is written.
        assertEquals("""{"muteHours":8}""", strict.encodeToString(ChatSettingsRequest.serializer(), ChatSettingsRequest(muteHours = 8)))
    }
}
