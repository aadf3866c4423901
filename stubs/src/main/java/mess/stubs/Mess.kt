/*
 * Stand-in for the Mess server: its in-memory state and the account side (users, passwords,
 * access and refresh tokens, invites, contacts, presence and the event sockets). Every member is
 * used under [Mess.locked]; the chat side is in Chats.kt, the files in Files.kt.
 */
package mess.stubs

import io.ktor.http.HttpStatusCode
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.channels.SendChannel
import mess.shared.AuthResponse
import mess.shared.ChatType
import mess.shared.ContactDto
import mess.shared.CreateInviteRequest
import mess.shared.InviteDto
import mess.shared.InviteKind
import mess.shared.LoginRequest
import mess.shared.MemberRole
import mess.shared.ProfileDto
import mess.shared.RegisterRequest
import mess.shared.UpdateProfileRequest
import mess.shared.UserDto
import mess.shared.WsEvent

internal class User(val id: Long, var login: String, var displayName: String, val isAdmin: Boolean) {
    var bio = ""
    var salt = ""
    var passwordHash: String? = null
    var avatarId: String? = null
    var avatarThumbId: String? = null
    var googleEmail: String? = null
    var googleSub: String? = null
    var lastSeenAt: Long? = null
    val hasPassword get() = passwordHash != null
}

internal class Invite(val code: String, val kind: InviteKind, val ownerId: Long, val expiresAt: Long, val maxUses: Int) {
    var uses = 0
    fun usable(now: Long) = expiresAt > now && uses < maxUses
}

/** An access or refresh token's owner, sign-in session and end. */
internal class Grant(val userId: Long, val session: String, val expiresAt: Long)

internal class Mess(val config: StubConfig) {
    val instance = randomToken(9)
    val users = LinkedHashMap<Long, User>()
    val access = HashMap<String, Grant>()
    val refresh = HashMap<String, Grant>()
    val invites = HashMap<String, Invite>()
    val contacts = HashMap<Long, LinkedHashSet<Long>>()
    val chats = LinkedHashMap<Long, Chat>()
    val messages = HashMap<Long, Msg>()
    val files = HashMap<String, StoredFile>()
    val google = GoogleState()
    /** Open event sockets per user. */
    val sockets = HashMap<Long, MutableList<SendChannel<WsEvent>>>()
    private var lastUserId = 0L
    var lastChatId = 0L
    var lastMessageId = 0L

    fun now() = System.currentTimeMillis()

    inline fun <T> locked(block: Mess.() -> T): T = synchronized(this) { block() }

    /** Creates the configured admin; returns a registration code of theirs. */
    fun setup(): String? = locked {
        val spec = config.admin ?: return@locked null
        val login = spec.substringBefore(':')
        val password = spec.substringAfter(':', "")
        require(loginPattern.matches(login) && password.isNotEmpty()) { "--admin must be login:password" }
        val admin = newUser(login, login, isAdmin = true, password = password)
        newInvite(admin.id, InviteKind.REGISTRATION, ttlHours = 30 * 24, maxUses = 10).code
    }

    // ── Accounts ────────────────────────────────────────────────────────────

    fun newUser(login: String, displayName: String, isAdmin: Boolean, password: String?): User {
        val user = User(++lastUserId, login, displayName, isAdmin)
        password?.let { setPassword(user, it) }
        users[user.id] = user
        newChat(ChatType.SAVED, null, mapOf(user.id to MemberRole.OWNER))
        return user
    }

    private fun setPassword(user: User, password: String) {
        user.salt = randomToken(16)
        user.passwordHash = sha256Hex(user.salt + password)
    }

    fun userByLogin(login: String) = users.values.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }

    /** Checks a new account's login and the registration code; [password] null for a Google account. */
    fun checkNewAccount(login: String, password: String?, inviteCode: String): Invite {
        if (!loginPattern.matches(login)) fail(HttpStatusCode.BadRequest, "invalid_login", "Логин: 3–32 символа, латиница, цифры и _")
        if (password != null && password.length < 8) fail(HttpStatusCode.BadRequest, "weak_password", "Пароль короче 8 символов")
        val invite = usableInvite(inviteCode, InviteKind.REGISTRATION)
        if (userByLogin(login) != null) fail(HttpStatusCode.Conflict, "login_taken", "Логин занят")
        return invite
    }

    fun register(r: RegisterRequest): AuthResponse {
        val invite = checkNewAccount(r.login, r.password, r.inviteCode)
        val user = newUser(r.login, checkName(r.displayName.ifBlank { r.login }), isAdmin = false, password = r.password)
        invite.uses++
        return issue(user)
    }

    fun login(r: LoginRequest): AuthResponse {
        val user = userByLogin(r.login)?.takeIf { it.passwordHash == sha256Hex(it.salt + r.password) }
            ?: fail(HttpStatusCode.Unauthorized, "invalid_credentials", "Неверный логин или пароль")
        r.googleTicket?.let {
            linkGoogle(user, ticketOf(it).account)
            google.tickets.remove(it)
        }
        return issue(user)
    }

    /** New tokens of [session], a new sign-in when null. */
    fun issue(user: User, session: String = randomToken(9)): AuthResponse {
        val accessToken = randomToken(32)
        val refreshToken = randomToken(32)
        val expiresAt = now() + config.accessTtlSeconds * 1000
        access[accessToken] = Grant(user.id, session, expiresAt)
        refresh[refreshToken] = Grant(user.id, session, now() + REFRESH_TTL)
        return AuthResponse(accessToken, expiresAt, refreshToken, user.dto())
    }

    fun userOfAccess(token: String): User? {
        val grant = access[token] ?: return null
        if (grant.expiresAt <= now()) {
            access.remove(token)
            return null
        }
        return users[grant.userId]
    }

    /** Rotates [token]: the old refresh token stops working. */
    fun refresh(token: String): AuthResponse {
        val grant = refresh.remove(token)?.takeIf { it.expiresAt > now() }
            ?: fail(HttpStatusCode.Unauthorized, "unauthorized", "Сессия завершена")
        return issue(users.getValue(grant.userId), grant.session)
    }

    /** Ends the session of [token]: its refresh and access tokens stop working. */
    fun logout(token: String) {
        val session = refresh.remove(token)?.session ?: return
        access.values.removeIf { it.session == session }
    }

    fun checkName(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty() || trimmed.length > 64) badRequest("Имя: от 1 до 64 символов")
        return trimmed
    }

    fun updateProfile(me: User, r: UpdateProfileRequest): UserDto {
        if (r.bio != null && r.bio!!.length > 500) badRequest("О себе: не больше 500 символов")
        r.displayName?.let { me.displayName = checkName(it) }
        r.bio?.let { me.bio = it.trim() }
        push(peersOf(me.id), WsEvent.ChatsChanged)
        return me.dto()
    }

    fun setAvatar(me: User, fileId: String?): UserDto {
        val file = fileId?.let { avatarFile(me, it) }
        me.avatarId = file?.id
        me.avatarThumbId = file?.let { it.thumbnailId ?: it.id }
        push(peersOf(me.id) + me.id, WsEvent.ChatsChanged)
        return me.dto()
    }

    fun profile(userId: Long) = (users[userId] ?: notFound("Пользователь не найден")).profile()

    // ── Invites and contacts ────────────────────────────────────────────────

    fun newInvite(ownerId: Long, kind: InviteKind, ttlHours: Int, maxUses: Int): Invite {
        var code: String
        do code = (1..8).map { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("") while (code in invites)
        return Invite(code, kind, ownerId, now() + ttlHours * 3_600_000L, maxUses).also { invites[code] = it }
    }

    fun createInvite(me: User, r: CreateInviteRequest): InviteDto {
        if (r.kind == InviteKind.REGISTRATION && !me.isAdmin) {
            fail(HttpStatusCode.Forbidden, "admin_only", "Это может только администратор")
        }
        if (r.ttlHours !in 1..24 * 365 || r.maxUses !in 1..1000) badRequest("Неверный срок или число использований")
        val invite = newInvite(me.id, r.kind, r.ttlHours, r.maxUses)
        return InviteDto(invite.code, invite.kind, invite.expiresAt, invite.maxUses)
    }

    fun usableInvite(code: String, kind: InviteKind): Invite =
        invites[code.trim().uppercase()]?.takeIf { it.kind == kind && it.usable(now()) }
            ?: fail(HttpStatusCode.BadRequest, "invalid_invite", "Код приглашения неверный, истёк или уже использован")

    fun contactsOf(userId: Long) = contacts.getOrPut(userId) { LinkedHashSet() }

    fun addContact(me: User, code: String): ContactDto {
        val known = invites[code.trim().uppercase()]
        if (known != null && known.kind == InviteKind.CONTACT && known.ownerId == me.id) {
            fail(HttpStatusCode.BadRequest, "own_invite", "Это ваш собственный код")
        }
        val invite = usableInvite(code, InviteKind.CONTACT)
        val owner = users.getValue(invite.ownerId)
        if (owner.id !in contactsOf(me.id)) {
            invite.uses++
            contactsOf(me.id) += owner.id
            contactsOf(owner.id) += me.id
        }
        return owner.contact()
    }

    // ── Events and presence ─────────────────────────────────────────────────

    fun push(userIds: Collection<Long>, event: WsEvent) {
        userIds.toSet().forEach { id -> sockets[id]?.forEach { it.trySend(event) } }
    }

    fun online(userId: Long) = sockets[userId]?.isNotEmpty() == true

    /** The users who see [userId]'s presence: those sharing a chat with them, and their contacts. */
    fun peersOf(userId: Long): Set<Long> =
        chats.values.filter { userId in it.members }.flatMap { it.members.keys }.toSet() + contactsOf(userId) - userId

    fun connect(userId: Long, socket: SendChannel<WsEvent>) {
        val list = sockets.getOrPut(userId) { mutableListOf() }
        list += socket
        if (list.size == 1) push(peersOf(userId), WsEvent.Presence(userId, true, users[userId]?.lastSeenAt))
    }

    fun disconnect(userId: Long, socket: SendChannel<WsEvent>) {
        val list = sockets[userId] ?: return
        list -= socket
        if (list.isEmpty()) {
            val user = users.getValue(userId)
            user.lastSeenAt = now()
            push(peersOf(userId), WsEvent.Presence(userId, false, user.lastSeenAt))
        }
    }

    // ── Wire forms ──────────────────────────────────────────────────────────

    fun User.dto() = UserDto(id, login, displayName, isAdmin, bio, avatarId, avatarThumbId, googleEmail, hasPassword)

    fun User.profile() = ProfileDto(id, login, displayName, bio, avatarId, avatarThumbId, online(id), lastSeenAt)

    fun User.contact() = ContactDto(id, login, displayName, avatarThumbId, online(id), lastSeenAt)

    companion object {
        const val REFRESH_TTL = 30L * 24 * 3_600_000
        const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val loginPattern = Regex("[A-Za-z0-9_]{3,32}")
        val random = SecureRandom()

        fun randomToken(bytes: Int): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        fun sha256Hex(text: String) = sha256(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
