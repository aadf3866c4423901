/*
 * Moves the desktop app between the sign-in screen and the main chat screen. Each sign-in path
 * (password, registration, Google) builds a fresh MessApi through newApi, closes it if the server
 * call throws, and otherwise hands it to start. start builds the session scope, file cache, chat
 * store and updater, then shows Screen.Main. logout and endSession undo this, and the API's own
 * callback calls endSession while that API still backs the main screen.
 */
package mess.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.ktor.client.engine.cio.CIO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mess.client.ChatStore
import mess.client.GoogleOutcome
import mess.client.GoogleSignup
import mess.client.MessApi
import mess.client.Servers
import mess.shared.DeviceInfo
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.GoogleRegisterRequest
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.shared.UserDto

/**
 * Top-level desktop state machine: not logged in -> [Screen.Login] ->
 * [Screen.Main]. Restores a saved session on start (auto-login). The API is
 * created per login with [DesktopTokenStore], so tokens survive restarts.
 */
class AppState(private val uiScope: CoroutineScope) {
    /**
     * Shared by every API this class creates, so tokens saved by one session are read back on the
     * next launch.
     */
    private val tokens = DesktopTokenStore()
    private var sessionScope: CoroutineScope? = null
    private var cache: FileChatCache? = null

    /**
     * Backed by Compose state so the UI recomposes on each change, and only this class assigns it.
     */
    var screen: Screen by mutableStateOf<Screen>(Screen.Login)
        private set

    /** Prefilled into the server field (last used > env override > default). */
    val defaultServer: String =
        tokens.load()?.serverUrl?.let(Servers::current)
            ?: System.getenv("MESS_SERVER")
            ?: "https://chat-server.example"

    /**
     * With a saved session, start runs during construction, so screen may already be Main when the
     * UI first reads it.
     */
    init {
        tokens.load()?.let { session ->
            newApi(Servers.current(session.serverUrl)).let { start(it, session.user) }
        }
    }

    suspend fun login(server: String, login: String, password: String, googleTicket: String? = null) {
        val api = newApi(server)
        val user = try {
            api.login(LoginRequest(login, password, device(), googleTicket))
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        start(api, user)
    }

    suspend fun register(
        server: String, inviteCode: String, login: String, displayName: String, password: String,
    ) {
        val api = newApi(server)
        val user = try {
            api.register(RegisterRequest(inviteCode, login, password, displayName, device()))
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        start(api, user)
    }

    /**
     * use closes this short-lived API in every case; cancellation still propagates, but any other
     * failure yields a default GoogleConfigDto instead of an error.
     */
    suspend fun googleConfig(server: String): GoogleConfigDto = newApi(server).use { api ->
        try {
            api.googleConfig()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            GoogleConfigDto()
        }
    }

    suspend fun googleSignIn(
        server: String,
        credential: suspend (GoogleConfigDto) -> GoogleCredential,
    ): GoogleSignup? {
        val api = newApi(server)
        val outcome = try {
            val config = api.googleConfig()
            api.googleLogin(credential(config), device())
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        // Returns null once signed in, or the signup data when the Google account has no user yet;
        // in that case no session starts, so the API is closed.
        return when (outcome) {
            is GoogleOutcome.SignedIn -> {
                start(api, outcome.user)
                null
            }
            is GoogleOutcome.Signup -> {
                api.close()
                outcome.signup
            }
        }
    }

    suspend fun registerWithGoogle(
        server: String, ticket: String, inviteCode: String, login: String, displayName: String,
    ) {
        val api = newApi(server)
        val user = try {
            api.googleRegister(
                GoogleRegisterRequest(ticket, inviteCode, login, displayName, device()),
            )
        } catch (e: Throwable) {
            api.close()
            throw e
        }
        start(api, user)
    }

    fun logout() {
        // Does nothing unless a session is on screen.
        val main = screen as? Screen.Main ?: return
        uiScope.launch {
            // A failed server logout is ignored, so the local session still ends and the cache
            // file is still deleted.
            runCatching { main.api.logout() }
            endSession(main.api)
            cache?.delete()
            cache = null
        }
    }

    private fun start(api: MessApi, me: UserDto) {
        // With SupervisorJob, one failing child does not cancel the others; the whole scope is
        // cancelled in endSession.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Keyed by server URL and user id, and kept in cache so logout can delete it.
        val chatCache = FileChatCache(api.serverUrl, me.id).also { cache = it }
        val store = ChatStore(api, me, scope, chatCache)
        sessionScope = scope
        // Deletes stray cache-N.json files from the app data directory.
        appDataDir.listFiles { f -> f.name.matches(Regex("cache-\\d+\\.json")) }
            ?.forEach { it.delete() }
        store.start()
        val updater = newUpdater(api, scope)
        // newUpdater may return null, in which case no checks run and Main receives null.
        updater?.startChecking()
        screen = Screen.Main(api, store, updater)
    }

    /** Drops back to the login screen, tearing down the session's scope and API. */
    internal fun endSession(api: MessApi) {
        sessionScope?.cancel()
        sessionScope = null
        api.close()
        screen = Screen.Login
    }

    private fun newApi(server: String): MessApi {
        // lateinit lets the callback compare against this exact instance, so a late callback from
        // an earlier session's API cannot end a newer session.
        lateinit var api: MessApi
        api = MessApi(server.trim().trimEnd('/'), CIO, tokens) {
            // Returns to sign-in if this API still backs the main screen.
            uiScope.launch {
                if ((screen as? Screen.Main)?.api === api) endSession(api)
            }
        }
        return api
    }

    private fun device(): DeviceInfo = DeviceInfo(name = deviceName(), platform = "windows")
}
