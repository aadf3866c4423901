/*
 * Stand-in for the Mess server: the /api routes as mess.client.MessApi calls them, the event
 * WebSocket and the release files for the updater.
 */
package mess.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import mess.shared.AcceptContactRequest
import mess.shared.AddMembersRequest
import mess.shared.ChatSettingsRequest
import mess.shared.CreateChatRequest
import mess.shared.CreateInviteRequest
import mess.shared.EditMessageRequest
import mess.shared.ExtendFileRequest
import mess.shared.ForwardRequest
import mess.shared.LoginRequest
import mess.shared.ReadRequest
import mess.shared.RefreshRequest
import mess.shared.RegisterRequest
import mess.shared.SendMessageRequest
import mess.shared.SetAvatarRequest
import mess.shared.UpdateChatRequest
import mess.shared.UpdateProfileRequest
import mess.shared.WsEvent

/** Answers what [block] makes for the signed-in user, under the state's lock. */
internal suspend inline fun <reified T : Any> RoutingContext.reply(mess: Mess, crossinline block: Mess.(User) -> T) {
    val user = call.user
    call.respond(mess.locked { block(user) })
}

/** Runs [block] for the signed-in user and answers 204. */
internal suspend inline fun RoutingContext.done(mess: Mess, crossinline block: Mess.(User) -> Unit) {
    val user = call.user
    mess.locked { block(user) }
    call.respond(HttpStatusCode.NoContent)
}

private fun RoutingContext.id(name: String = "id"): Long =
    call.parameters[name]?.toLongOrNull() ?: badRequest("Неверный $name")

private fun RoutingContext.query(name: String): String? = call.request.queryParameters[name]

internal fun Route.apiRoutes(mess: Mess) = route("/api") {
    // ── Accounts ────────────────────────────────────────────────────────────
    post("auth/register") {
        val r = call.receive<RegisterRequest>()
        call.respond(mess.locked { register(r) })
    }
    post("auth/login") {
        val r = call.receive<LoginRequest>()
        call.respond(mess.locked { login(r) })
    }
    post("auth/refresh") {
        val r = call.receive<RefreshRequest>()
        call.respond(mess.locked { refresh(r.refreshToken) })
    }
    post("auth/logout") {
        val r = call.receive<RefreshRequest>()
        mess.locked { logout(r.refreshToken) }
        call.respond(HttpStatusCode.NoContent)
    }
    get("me") { reply(mess) { it.dto() } }
    patch("me") {
        val r = call.receive<UpdateProfileRequest>()
        reply(mess) { updateProfile(it, r) }
    }
    put("me/avatar") {
        val r = call.receive<SetAvatarRequest>()
        reply(mess) { setAvatar(it, r.fileId) }
    }
    delete("me/avatar") { reply(mess) { setAvatar(it, null) } }
    get("users/{id}") {
        val id = id()
        reply(mess) { profile(id) }
    }

    // ── Invites and contacts ────────────────────────────────────────────────
    post("invites") {
        val r = call.receive<CreateInviteRequest>()
        reply(mess) { createInvite(it, r) }
    }
    get("contacts") { reply(mess) { me -> contactsOf(me.id).mapNotNull { users[it]?.contact() } } }
    post("contacts") {
        val r = call.receive<AcceptContactRequest>()
        reply(mess) { addContact(it, r.code) }
    }

    // ── Chats ───────────────────────────────────────────────────────────────
    get("chats") { reply(mess) { chatList(it) } }
    post("chats") {
        val r = call.receive<CreateChatRequest>()
        reply(mess) { createChat(it, r) }
    }
    patch("chats/{id}") {
        val (id, r) = id() to call.receive<UpdateChatRequest>()
        reply(mess) { renameChat(it, id, r.title) }
    }
    put("chats/{id}/avatar") {
        val (id, r) = id() to call.receive<SetAvatarRequest>()
        reply(mess) { setChatAvatar(it, id, r.fileId) }
    }
    put("chats/{id}/settings") {
        val (id, r) = id() to call.receive<ChatSettingsRequest>()
        reply(mess) { chatSettings(it, id, r) }
    }
    post("chats/{id}/members") {
        val (id, r) = id() to call.receive<AddMembersRequest>()
        reply(mess) { addMembers(it, id, r.userIds) }
    }
    delete("chats/{id}/members/{userId}") {
        val (id, userId) = id() to id("userId")
        done(mess) { removeMember(it, id, userId) }
    }
    post("chats/{id}/read") {
        val (id, r) = id() to call.receive<ReadRequest>()
        done(mess) { markRead(it, id, r.seq) }
    }

    // ── Messages ────────────────────────────────────────────────────────────
    get("chats/{id}/messages") {
        val id = id()
        val since = query("since")?.toLong()
        val before = query("before")?.toLong()
        reply(mess) { if (since != null) messagesSince(it, id, since) else messagesBefore(it, id, before) }
    }
    post("chats/{id}/messages") {
        val (id, r) = id() to call.receive<SendMessageRequest>()
        reply(mess) { send(it, id, r) }
    }
    get("chats/{id}/shared") {
        val id = id()
        val kind = query("kind").orEmpty()
        val before = query("before")?.toLong()
        reply(mess) { shared(it, id, kind, before) }
    }
    patch("messages/{id}") {
        val (id, r) = id() to call.receive<EditMessageRequest>()
        reply(mess) { edit(it, id, r.text) }
    }
    delete("messages/{id}") {
        val id = id()
        reply(mess) { deleteMessage(it, id) }
    }
    post("messages/{id}/forward") {
        val (id, r) = id() to call.receive<ForwardRequest>()
        reply(mess) { forward(it, id, r.chatId) }
    }

    // ── Files ───────────────────────────────────────────────────────────────
    post("uploads") {
        val name = query("name").orEmpty()
        val size = query("size")?.toLong() ?: badRequest("Нужен size")
        val mime = query("mime").orEmpty()
        val sha256 = query("sha256")
        reply(mess) { startUpload(it, name, size, mime, sha256) }
    }
    put("uploads/{id}") {
        val id = call.parameters["id"].orEmpty()
        val offset = query("offset")?.toLong() ?: badRequest("Нужен offset")
        val bytes = call.receive<ByteArray>()
        reply(mess) { appendUpload(it, id, offset, bytes) }
    }
    put("uploads/{id}/preview") {
        val id = call.parameters["id"].orEmpty()
        val width = query("width")?.toInt()
        val height = query("height")?.toInt()
        val durationMs = query("durationMs")?.toLong()
        val jpeg = call.receive<ByteArray>()
        reply(mess) { setPreview(it, id, width, height, durationMs, jpeg) }
    }
    get("files/{id}") {
        val id = call.parameters["id"].orEmpty()
        val (bytes, mime) = mess.locked { download(id) }
        val type = runCatching { ContentType.parse(mime) }.getOrDefault(ContentType.Application.OctetStream)
        call.respondBytes(bytes, type)
    }
    post("files/{id}/extend") {
        val id = call.parameters["id"].orEmpty()
        val r = call.receive<ExtendFileRequest>()
        reply(mess) { extend(it, id, r.days) }
    }

    releaseRoutes(mess.config.releasesDir)

    // ── Events ──────────────────────────────────────────────────────────────
    webSocket("ws") {
        val user = call.user
        val outgoing = Channel<WsEvent>(Channel.UNLIMITED)
        mess.locked { connect(user.id, outgoing) }
        val writer = launch {
            for (event in outgoing) send(Frame.Text(wire.encodeToString(WsEvent.serializer(), event)))
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val event = runCatching { wire.decodeFromString(WsEvent.serializer(), frame.readText()) }.getOrNull()
                if (event is WsEvent.Typing) {
                    mess.locked {
                        chats[event.chatId]?.takeIf { user.id in it.members }
                            ?.let { push(it.members.keys - user.id, WsEvent.Typing(it.id, user.id)) }
                    }
                }
            }
        } finally {
            mess.locked { disconnect(user.id, outgoing) }
            outgoing.close()
            writer.cancel()
        }
    }
}

// ── Releases ────────────────────────────────────────────────────────────────

/** release.json in the releases folder; windows names the Windows archive beside it. */
@Serializable
private class ReleaseSpec(
    val versionCode: Int,
    val versionName: String = "",
    val date: String = "",
    val notes: String = "",
    val windows: String? = null,
)

@Serializable
private class ArtifactJson(val file: String, val size: Long, val sha256: String)

@Serializable
private class ReleaseJson(val versionCode: Int, val versionName: String, val date: String, val notes: String, val windows: ArtifactJson?)

/** SHA-256 of release files by path, kept while their length and time stay the same. */
private val releaseHashes = ConcurrentHashMap<String, Pair<String, String>>()

private fun releaseFile(dir: File?, name: String): File {
    if (dir == null || name.isEmpty() || '/' in name || '\\' in name || name.startsWith(".")) notFound("Нет такого файла")
    return File(dir, name).takeIf { it.isFile } ?: notFound("Нет такого файла")
}

private fun sha256Of(file: File): String {
    val stamp = "${file.length()}:${file.lastModified()}"
    releaseHashes[file.path]?.takeIf { it.first == stamp }?.let { return it.second }
    val digest = java.security.MessageDigest.getInstance("SHA-256")
    java.security.DigestInputStream(file.inputStream(), digest).use { it.transferTo(java.io.OutputStream.nullOutputStream()) }
    return digest.digest().joinToString("") { "%02x".format(it) }.also { releaseHashes[file.path] = stamp to it }
}

private fun Route.releaseRoutes(dir: File?) {
    get("releases/latest") {
        val specFile = dir?.resolve("release.json")?.takeIf { it.isFile } ?: notFound("Релизов нет")
        val release = withContext(Dispatchers.IO) {
            val spec = wire.decodeFromString(ReleaseSpec.serializer(), specFile.readText())
            val windows = spec.windows?.let { name -> releaseFile(dir, name).let { ArtifactJson(name, it.length(), sha256Of(it)) } }
            ReleaseJson(spec.versionCode, spec.versionName, spec.date, spec.notes, windows)
        }
        call.respond(release)
    }
    get("releases/files/{name}") {
        val file = releaseFile(dir, call.parameters["name"].orEmpty())
        val length = file.length()
        val range = call.request.headers[HttpHeaders.Range]?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
        call.response.header(HttpHeaders.AcceptRanges, "bytes")
        if (range == null) {
            call.respond(FileSlice(file, 0, length, HttpStatusCode.OK))
            return@get
        }
        val from = range.groupValues[1].toLong()
        val to = range.groupValues[2].toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        if (from >= length || to < from) {
            call.response.header(HttpHeaders.ContentRange, "bytes */$length")
            call.respond(HttpStatusCode.RequestedRangeNotSatisfiable)
            return@get
        }
        call.response.header(HttpHeaders.ContentRange, "bytes $from-$to/$length")
        call.respond(FileSlice(file, from, to - from + 1, HttpStatusCode.PartialContent))
    }
}

/** [length] bytes of [file] from [from]. */
private class FileSlice(val file: File, val from: Long, val length: Long, override val status: HttpStatusCode) :
    OutgoingContent.WriteChannelContent() {
    override val contentLength get() = length
    override val contentType get() = ContentType.Application.OctetStream

    override suspend fun writeTo(channel: ByteWriteChannel) {
        RandomAccessFile(file, "r").use { input ->
            input.seek(from)
            val buffer = ByteArray(64 * 1024)
            var left = length
            while (left > 0) {
                val n = withContext(Dispatchers.IO) { input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt()) }
                if (n < 0) break
                channel.writeFully(buffer, 0, n)
                left -= n
            }
        }
    }
}
