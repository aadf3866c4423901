/*
 * Starts a server in the same process for each Harness and builds clients of it: MessApi
 * instances, signed-in or newly registered users, and started ChatStores that share one coroutine
 * scope. close cancels that scope and then stops the server. It also defines an in-memory
 * TokenStore and ChatCache, an UploadSource whose first reads can be made to throw, and until,
 * with which tests wait on a StateFlow.
 */
package mess.client

import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import mess.shared.DeviceInfo
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.shared.UserDto
import mess.stubs.StubConfig
import mess.stubs.StubServer

val device = DeviceInfo("test", "linux")
const val PASSWORD = "password123"

/** The stand-in server in-process on a free port of this machine, and clients of it. */
class Harness(config: StubConfig = StubConfig()) : AutoCloseable {
    /**
     * Port 0 lets the system choose a free port. The admin setting matches signIn("admin") with
     * the default PASSWORD.
     */
    val server = StubServer(config.copy(host = "127.0.0.1", port = 0, admin = "admin:$PASSWORD"))
    /**
     * start returns the port actually bound, which forms the base URL.
     */
    val url = "http://127.0.0.1:${server.start()}"
    /**
     * SupervisorJob keeps one failing store coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun api(tokens: TokenStore = MemoryTokens(), onUnauthorized: () -> Unit = {}) = MessApi(url, CIO, tokens, onUnauthorized)

    suspend fun signIn(login: String, password: String = PASSWORD, tokens: TokenStore = MemoryTokens()): Pair<MessApi, UserDto> {
        val api = api(tokens)
        return api to api.login(LoginRequest(login, password, device))
    }

    /**
     * Signs in as admin each time, creates a registration code, and closes that admin client
     * through use.
     */
    suspend fun inviteCode(): String = signIn("admin").first.use { it.createAdminInvite().code }

    /** A new user, registered with an admin's code and signed in. */
    suspend fun user(login: String): Pair<MessApi, UserDto> {
        val api = api()
        // The display name is the login in upper case, which tests check as BOB and ANNA.
        return api to api.register(RegisterRequest(inviteCode(), login, PASSWORD, login.uppercase(), device))
    }

    fun store(user: Pair<MessApi, UserDto>, cache: ChatCache? = null) =
        ChatStore(user.first, user.second, scope, cache).also { it.start() }

    override fun close() {
        scope.cancel()
        server.stop()
    }
}

class MemoryTokens : TokenStore {
    /**
     * Volatile because the client may write from IO threads while the test thread reads.
     */
    @Volatile var session: StoredSession? = null
    override fun load() = session
    override fun save(session: StoredSession) { this.session = session }
    override fun clear() { session = null }
}

class MemoryCache : ChatCache {
    @Volatile var text: String? = null
    override suspend fun read() = text
    override suspend fun write(snapshot: String) { text = snapshot }
}

/** Bytes to upload; the first [failures] reads throw. */
class BytesSource(
    override val name: String,
    private val data: ByteArray,
    override val mime: String = "application/octet-stream",
    private var failures: Int = 0,
) : UploadSource {
    override val size get() = data.size.toLong()
    override suspend fun read(offset: Long, length: Int): ByteArray {
        // Post-decrement: with failures = 1 the first read throws and leaves 0, so the second
        // succeeds; at 0 or below every read goes through.
        if (failures-- > 0) error("disk gone")
        // The last chunk is cut at the end of the data.
        return data.copyOfRange(offset.toInt(), minOf(data.size, offset.toInt() + length))
    }
}

/**
 * Returns the first value that passes, including the current one, or throws after ten seconds.
 */
suspend fun <T> StateFlow<T>.until(predicate: (T) -> Boolean): T = withTimeout(10_000) { first(predicate) }
