package mess.desktop

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import mess.client.MessApi
import mess.client.StoredSession
import mess.client.TokenStore
import mess.desktop.ui.LoginScreen
import mess.desktop.ui.MainScreen
import mess.shared.DeviceInfo
import mess.shared.LoginRequest
import mess.shared.RegisterRequest
import mess.shared.UserDto
import mess.stubs.StubConfig
import mess.stubs.StubServer

const val PASSWORD = "password123"

/**
 * The stand-in server in-process on a free port of this machine (or [port], where a stopped
 * stub must start again at the same address); the app's data folder starts empty.
 */
class Server(config: StubConfig = StubConfig(), port: Int = 0) : AutoCloseable {
    val stub = StubServer(config.copy(host = "127.0.0.1", port = port, admin = "admin:$PASSWORD"))
    val url = "http://127.0.0.1:${stub.start()}"

    init {
        appDataDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** A client of the server outside the app, e.g. the other side of a chat. */
    fun api(login: String): MessApi = MessApi(url, CIO, MemoryTokens()) {}.also {
        runBlocking { it.login(LoginRequest(login, PASSWORD, device)) }
    }

    /** A new user registered with an admin's code; signed in through the returned client. */
    fun user(login: String, name: String = login.uppercase()): Pair<MessApi, UserDto> {
        val code = api("admin").use { runBlocking { it.createAdminInvite().code } }
        val api = MessApi(url, CIO, MemoryTokens()) {}
        return api to runBlocking { api.register(RegisterRequest(code, login, PASSWORD, name, device)) }
    }

    override fun close() = stub.stop()
}

val device = DeviceInfo("test", "linux")

fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

class MemoryTokens : TokenStore {
    @Volatile var session: StoredSession? = null
    override fun load() = session
    override fun save(session: StoredSession) { this.session = session }
    override fun clear() { session = null }
}

/** The window's content as ComposableSingletonsMain lays it out, without the window. */
@Composable
fun App(app: AppState) = MessTheme {
    Surface {
        when (val screen = app.screen) {
            Screen.Login -> LoginScreen(app)
            is Screen.Main -> MainScreen(app, screen)
        }
    }
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.startApp(): AppState {
    lateinit var app: AppState
    setContent {
        val scope = rememberCoroutineScope()
        app = remember { AppState(scope) }
        App(app)
    }
    waitForIdle()
    return app
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Fills the login screen's form; [button] then submits it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.signIn(server: Server, login: String, password: String = PASSWORD, button: String? = "Войти") {
    if (onAllNodes(hasText("Адрес сервера…")).fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Адрес сервера…").performClick()
    field("Адрес сервера").performTextReplacement(server.url)
    field("Логин").performTextReplacement(login)
    field("Пароль").performTextReplacement(password)
    button?.let { onNodeWithText(it).performClick() }
}
