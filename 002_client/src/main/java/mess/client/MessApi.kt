/*
 * Wraps one server's REST API under /api and its event WebSocket in suspend methods. Each request
 * is built with url(), given a JSON body by jsonBody, and then passed through ok(). ok() records
 * the X-Mess-Instance header, throws ApiError on a non-success status, and calls onUnauthorized on
 * a 401 outside /api/auth/. The Ktor bearer plugin takes tokens from loadBearerTokens and
 * refreshBearerTokens, while refresh posts the refresh token and then saves or clears the
 * TokenStore session. signedIn saves a fresh session and drops the plugin's cached token so the
 * next request loads it. events keeps the socket open and publishes its sender in socketSend, so
 * send(WsEvent) delivers only while the socket is open.
 */
package mess.client

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.authProvider
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.ByteReadChannel
import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import mess.shared.AcceptContactRequest
import mess.shared.AddMembersRequest
import mess.shared.AuthResponse
import mess.shared.ChatDto
import mess.shared.ChatSettingsRequest
import mess.shared.ContactDto
import mess.shared.CreateChatRequest
import mess.shared.CreateInviteRequest
import mess.shared.DeviceInfo
import mess.shared.EditMessageRequest
import mess.shared.ErrorResponse
import mess.shared.ExtendFileRequest
import mess.shared.FileDto
import mess.shared.ForwardRequest
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.GoogleLoginRequest
import mess.shared.GoogleLoginResponse
import mess.shared.GoogleRegisterRequest
import mess.shared.InviteDto
import mess.shared.InviteKind
import mess.shared.LoginRequest
import mess.shared.MessageDto
import mess.shared.MessagesPage
import mess.shared.ProfileDto
import mess.shared.ReadRequest
import mess.shared.RefreshRequest
import mess.shared.RegisterRequest
import mess.shared.SendMessageRequest
import mess.shared.SetAvatarRequest
import mess.shared.SharedKind
import mess.shared.UpdateChatRequest
import mess.shared.UpdateProfileRequest
import mess.shared.UploadDto
import mess.shared.UserDto
import mess.shared.WsEvent

/**
 * HTTP + WebSocket client of one Mess server. Requests carry the bearer token from [tokens]; an
 * expired one is refreshed and saved. An error answer becomes [ApiError]; a 401 that no refresh
 * cures calls [onUnauthorized].
 */
class MessApi(
    val serverUrl: String,
    engine: HttpClientEngineFactory<*>,
    val tokens: TokenStore,
    private val onUnauthorized: () -> Unit,
) : Closeable {
    /**
     * Fields that the DTOs lack are skipped rather than failing the decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    /** The server's instance label (X-Mess-Instance); it changes when the server loses its data. */
    @Volatile var serverInstance: String? = null
        /**
         * Only ok() writes it, from each answer that carries the header.
         */
        private set

    /** Sends over the open event socket; null while it is closed. */
    @Volatile private var socketSend: (suspend (WsEvent) -> Unit)? = null

    private val client = HttpClient(engine) {
        install(ContentNegotiation) { json(json) }
        install(WebSockets)
        install(Auth) {
            bearer {
                // Called when the plugin needs tokens and has none cached; clearToken in signedIn
                // forces this again.
                loadTokens { loadBearerTokens() }
                // Runs when a request is answered 401.
                refreshTokens { refreshBearerTokens(this) }
                // Sends the bearer header on every request up front instead of waiting for a 401
                // challenge.
                sendWithoutRequest { true }
            }
        }
    }

    /**
     * The path "chats" becomes serverUrl followed by /api/chats.
     */
    private fun url(path: String) = "$serverUrl/api/$path"

    /** Throws [ApiError] for an error answer; remembers the server's instance label. */
    private suspend fun HttpResponse.ok(): HttpResponse {
        // Recorded before the status check, so error answers update the label too.
        headers["X-Mess-Instance"]?.let { serverInstance = it }
        if (status.isSuccess()) return this
        // A body that is not an ErrorResponse leaves error null; a 502 with an HTML body then
        // throws with code http_502 and the status description.
        val error = runCatching { json.decodeFromString(ErrorResponse.serializer(), bodyAsText()) }.getOrNull()
        // A refused login or refresh under /api/auth/ only throws; elsewhere a 401 ends the
        // session through onUnauthorized.
        if (status == HttpStatusCode.Unauthorized && !call.request.url.encodedPath.startsWith("/api/auth/")) onUnauthorized()
        throw ApiError(status.value, error?.error ?: "http_${status.value}", error?.message ?: status.description)
    }

    private fun HttpRequestBuilder.jsonBody(body: Any) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /** Saves the session a sign-in returned and makes its tokens the ones requests carry. */
    private fun signedIn(auth: AuthResponse): UserDto {
        // The saved session keeps serverUrl, so a stored session names the server it belongs to.
        tokens.save(StoredSession(serverUrl, auth.accessToken, auth.refreshToken, auth.user))
        // Without this, the plugin would go on sending the tokens it cached before the sign-in.
        client.authProvider<BearerAuthProvider>()?.clearToken()
        return auth.user
    }

    // ── Accounts ────────────────────────────────────────────────────────────

    suspend fun login(request: LoginRequest): UserDto =
        signedIn(client.post(url("auth/login")) { jsonBody(request) }.ok().body())

    suspend fun register(request: RegisterRequest): UserDto =
        signedIn(client.post(url("auth/register")) { jsonBody(request) }.ok().body())

    suspend fun googleConfig(): GoogleConfigDto = client.get(url("auth/google/config")).ok().body()

    suspend fun googleLogin(credential: GoogleCredential, device: DeviceInfo): GoogleOutcome {
        val answer: GoogleLoginResponse =
            client.post(url("auth/google")) { jsonBody(GoogleLoginRequest(credential, device)) }.ok().body()
        // With auth, the account exists and is signed in; otherwise the ticket, email and name
        // start a signup, each blank when absent.
        return answer.auth?.let { GoogleOutcome.SignedIn(signedIn(it)) }
            ?: GoogleOutcome.Signup(GoogleSignup(answer.ticket.orEmpty(), answer.email.orEmpty(), answer.name.orEmpty()))
    }

    suspend fun googleRegister(request: GoogleRegisterRequest): UserDto =
        signedIn(client.post(url("auth/google/register")) { jsonBody(request) }.ok().body())

    /** Ends the session on the server; the stored session is dropped even when that fails. */
    suspend fun logout() {
        // The logout request runs only when a session is stored; an ok() failure still reaches
        // finally.
        try {
            tokens.load()?.let { session ->
                client.post(url("auth/logout")) { jsonBody(RefreshRequest(session.refreshToken)) }.ok()
            }
        } finally {
            // Runs whether or not the server call succeeded.
            tokens.clear()
        }
    }

    /** New tokens for [refreshToken], saved; null when there is none or the server refuses it. */
    internal suspend fun refresh(refreshToken: String?, mark: (HttpRequestBuilder) -> Unit): BearerTokens? {
        // The stored session is needed to copy its server URL into the saved copy.
        val session = tokens.load() ?: return null
        if (refreshToken == null) return null
        // mark lets the caller adjust the request before it is sent.
        val response = client.post(url("auth/refresh")) {
            mark(this)
            jsonBody(RefreshRequest(refreshToken))
        }
        // Any non-success status clears the session.
        if (!response.status.isSuccess()) {
            // Only an answer refuses the session; a network failure above keeps it for later.
            tokens.clear()
            return null
        }
        val auth: AuthResponse = response.body()
        // Both tokens and the user are replaced; the server URL is kept.
        tokens.save(session.copy(accessToken = auth.accessToken, refreshToken = auth.refreshToken, user = auth.user))
        return BearerTokens(auth.accessToken, auth.refreshToken)
    }

    suspend fun me(): UserDto = client.get(url("me")).ok().body()

    suspend fun updateProfile(request: UpdateProfileRequest): UserDto =
        client.patch(url("me")) { jsonBody(request) }.ok().body()

    suspend fun setAvatar(fileId: String): UserDto =
        client.put(url("me/avatar")) { jsonBody(SetAvatarRequest(fileId)) }.ok().body()

    suspend fun removeAvatar(): UserDto = client.delete(url("me/avatar")).ok().body()

    suspend fun linkGoogle(credential: GoogleCredential): UserDto =
        client.post(url("me/google")) { jsonBody(credential) }.ok().body()

    suspend fun unlinkGoogle(): UserDto = client.delete(url("me/google")).ok().body()

    suspend fun profile(userId: Long): ProfileDto = client.get(url("users/$userId")).ok().body()

    // ── Contacts and invites ────────────────────────────────────────────────

    suspend fun contacts(): List<ContactDto> = client.get(url("contacts")).ok().body()

    suspend fun addContact(code: String): ContactDto =
        client.post(url("contacts")) { jsonBody(AcceptContactRequest(code)) }.ok().body()

    suspend fun createInvite(): InviteDto =
        client.post(url("invites")) { jsonBody(CreateInviteRequest(InviteKind.CONTACT)) }.ok().body()

    suspend fun createAdminInvite(): InviteDto =
        client.post(url("invites")) { jsonBody(CreateInviteRequest(InviteKind.REGISTRATION)) }.ok().body()

    // ── Chats ───────────────────────────────────────────────────────────────

    suspend fun chats(): List<ChatDto> = client.get(url("chats")).ok().body()

    suspend fun createChat(request: CreateChatRequest): ChatDto =
        client.post(url("chats")) { jsonBody(request) }.ok().body()

    suspend fun renameChat(chatId: Long, title: String): ChatDto =
        client.patch(url("chats/$chatId")) { jsonBody(UpdateChatRequest(title)) }.ok().body()

    suspend fun setGroupAvatar(chatId: Long, fileId: String): ChatDto =
        client.put(url("chats/$chatId/avatar")) { jsonBody(SetAvatarRequest(fileId)) }.ok().body()

    suspend fun chatSettings(chatId: Long, request: ChatSettingsRequest): ChatDto =
        client.put(url("chats/$chatId/settings")) { jsonBody(request) }.ok().body()

    suspend fun addMembers(chatId: Long, userIds: List<Long>): ChatDto =
        client.post(url("chats/$chatId/members")) { jsonBody(AddMembersRequest(userIds)) }.ok().body()

    suspend fun removeMember(chatId: Long, userId: Long) {
        client.delete(url("chats/$chatId/members/$userId")).ok()
    }

    suspend fun markRead(chatId: Long, seq: Long) {
        client.post(url("chats/$chatId/read")) { jsonBody(ReadRequest(seq)) }.ok()
    }

    // ── Messages ────────────────────────────────────────────────────────────

    /** The page of messages just before seq [before] (the newest page when null), oldest first. */
    suspend fun messagesBefore(chatId: Long, before: Long?): MessagesPage =
        client.get(url("chats/$chatId/messages")) { parameter("before", before) }.ok().body()

    /** Messages created or changed after updatedSeq [since], in updatedSeq order. */
    suspend fun messagesSince(chatId: Long, since: Long): MessagesPage =
        client.get(url("chats/$chatId/messages")) { parameter("since", since) }.ok().body()

    /**
     * The kind goes as its lower-case name; a null before is omitted, asking for the newest page.
     */
    suspend fun shared(chatId: Long, kind: SharedKind, before: Long?): MessagesPage =
        client.get(url("chats/$chatId/shared")) {
            parameter("kind", kind.name.lowercase())
            parameter("before", before)
        }.ok().body()

    suspend fun send(chatId: Long, request: SendMessageRequest): MessageDto =
        client.post(url("chats/$chatId/messages")) { jsonBody(request) }.ok().body()

    suspend fun edit(messageId: Long, text: String): MessageDto =
        client.patch(url("messages/$messageId")) { jsonBody(EditMessageRequest(text)) }.ok().body()

    suspend fun deleteMessage(messageId: Long) {
        client.delete(url("messages/$messageId")).ok()
    }

    suspend fun forward(messageId: Long, chatId: Long): MessageDto =
        client.post(url("messages/$messageId/forward")) { jsonBody(ForwardRequest(chatId)) }.ok().body()

    // ── Files ───────────────────────────────────────────────────────────────

    /** Uploads [source] in chunks read by offset, resuming what the server already has, then its preview. */
    suspend fun upload(source: UploadSource, onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> }): UploadDto {
        // Opens the upload with name, size, mime and hash; received tells how many bytes the
        // server already holds, so a repeat resumes.
        var upload: UploadDto = client.post(url("uploads")) {
            parameter("name", source.name)
            parameter("size", source.size)
            parameter("mime", source.mime)
            parameter("sha256", source.sha256())
        }.ok().body()
        // Each round sends from the server's own received offset: for a 2.5 MiB file starting at
        // 0, chunks start at 0, 1 MiB and 2 MiB.
        while (upload.received < upload.size) {
            // A null read stops the loop, and the upload is returned with received below size.
            val chunk = source.read(upload.received, UPLOAD_CHUNK) ?: break
            upload = client.put(url("uploads/${upload.id}")) {
                parameter("offset", upload.received)
                contentType(ContentType.Application.OctetStream)
                setBody(chunk)
            }.ok().body()
            // Reports progress after each acknowledged chunk with the server's counts.
            onProgress(upload.received, upload.size)
        }
        source.preview()?.let { preview ->
            val jpeg = preview.jpeg ?: return@let
            client.put(url("uploads/${upload.id}/preview")) {
                parameter("width", preview.width)
                parameter("height", preview.height)
                parameter("durationMs", preview.durationMs)
                contentType(ContentType.Image.JPEG)
                setBody(jpeg)
            }.ok()
        }
        return upload
    }

    suspend fun bytes(fileId: String): ByteArray = client.get(url("files/$fileId")).ok().body()

    /** Streams a file to [block] with its length (-1 when unknown). */
    suspend fun download(fileId: String, block: suspend (ByteReadChannel, Long) -> Unit) {
        // execute keeps the response open while block reads the stream.
        client.prepareGet(url("files/$fileId")).execute { response ->
            response.ok()
            // A missing Content-Length is passed as -1.
            block(response.bodyAsChannel(), response.contentLength() ?: -1)
        }
    }

    suspend fun extend(fileId: String, days: Int?): FileDto =
        client.post(url("files/$fileId/extend")) { jsonBody(ExtendFileRequest(days)) }.ok().body()

    // ── Releases ────────────────────────────────────────────────────────────

    /** The newest release; null when the server has none. */
    suspend fun latestRelease(): AppRelease? {
        val response = client.get(url("releases/latest"))
        // Checked before ok() so a missing release is not an error.
        if (response.status == HttpStatusCode.NotFound) return null
        return response.ok().body()
    }

    /** Streams a release file from byte [from]; [block] learns whether the server resumed there. */
    suspend fun downloadPublic(file: String, from: Long, block: suspend (ByteReadChannel, Boolean) -> Unit) {
        client.prepareGet(url("releases/files/$file")) {
            // The Range header is sent only when resuming past byte 0.
            if (from > 0) header(HttpHeaders.Range, "bytes=$from-")
        }.execute { response ->
            response.ok()
            // 206 means the stream starts at from; a plain 200 starts at byte 0, so block must
            // restart the file.
            block(response.bodyAsChannel(), response.status == HttpStatusCode.PartialContent)
        }
    }

    // ── Events ──────────────────────────────────────────────────────────────

    /** Holds the event socket open until it closes, passing each event to [onEvent]. */
    suspend fun events(onEvent: suspend (WsEvent) -> Unit, onConnected: suspend () -> Unit) {
        try {
            // Replacing the first "http" turns http into ws and https into wss.
            client.webSocket(url("ws").replaceFirst("http", "ws")) {
                // onOpen publishes the socket's sender before onConnected runs, so events sent
                // from onConnected can go out.
                runEvents(this@MessApi, onOpen = { send ->
                    socketSend = send
                    onConnected()
                }, onEvent = onEvent)
            }
        } catch (e: Exception) {
            // A handshake refused after the refresh was refused too: the session is over, as on any 401.
            if (e is CancellationException || tokens.load() != null) throw e
            // A failure with no stored session is treated as the session's end; with a session,
            // the exception is rethrown.
            onUnauthorized()
            throw ApiError(401, "unauthorized", e.message.orEmpty())
        } finally {
            // Cleared however the socket ends, so later sends are dropped.
            socketSend = null
        }
    }

    /** Sends [event] over the event socket; dropped while it is closed. */
    suspend fun send(event: WsEvent) {
        // A null sender means the socket is closed and the event is lost.
        socketSend?.invoke(event)
    }

    /**
     * Closes the HTTP client and its engine; the instance cannot be used afterwards.
     */
    override fun close() = client.close()

    private companion object {
        // 1 MiB, 1,048,576 bytes per PUT.
        const val UPLOAD_CHUNK = 1024 * 1024
    }
}
