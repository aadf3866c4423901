/*
 * Stand-in for the Mess server, which was not shipped with the client. A small in-memory server
 * written from the calls of mess.client.MessApi: accounts, tokens, invites, contacts, chats,
 * messages, uploads and files, releases, the event WebSocket and a plain stand-in of the Google
 * sign-in service (GoogleStandIn.kt). Nothing is stored on disk; a restart starts empty.
 *
 * Start: mvn -f stubs/pom.xml exec:java -Dexec.args="--port 8080 --admin admin:password123"
 * Options (environment in brackets): --host (127.0.0.1), --port (8080), --admin login:password
 * [MESS_ADMIN], --google-client-id ID [MESS_GOOGLE_CLIENT_ID], --releases DIR [MESS_RELEASES],
 * --access-ttl-seconds (900), --file-days (30). The releases folder holds release.json
 * {"versionCode": 9, "versionName": "1.9", "date": "..", "notes": "..", "windows": "Mess-1.9.zip"}
 * beside that file; its size and SHA-256 are worked out by the server.
 */
package mess.stubs

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.ContentTransformationException
import io.ktor.server.request.path
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.util.AttributeKey
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import mess.shared.ErrorResponse

/** Settings of one stand-in server; port 0 binds a free port. */
data class StubConfig(
    val host: String = "127.0.0.1",
    val port: Int = 8080,
    /** The first admin as "login:password"; null = none. */
    val admin: String? = null,
    /** The desktop client id of the Google stand-in; null = Google sign-in disabled. */
    val googleClientId: String? = null,
    /** Folder holding release.json and the release files; null = no releases. */
    val releasesDir: File? = null,
    val accessTtlSeconds: Long = 15 * 60,
    val fileDays: Int = 30,
)

/** The stand-in server, embeddable in tests: [start] returns the bound port. */
class StubServer(val config: StubConfig = StubConfig()) {
    private val mess = Mess(config)
    private var server: EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration>? = null

    /** The registration code made for the first admin at start; null without an admin. */
    val startInvite: String? = mess.setup()

    /** The label sent as X-Mess-Instance. */
    val instance: String get() = mess.instance

    fun start(): Int {
        val started = embeddedServer(CIO, host = config.host, port = config.port) { messModule(mess) }.start(wait = false)
        server = started
        return runBlocking { started.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(100, 2_000)
        server = null
    }
}

fun main(args: Array<String>) {
    // "--name value" or "--name=value"
    val options = mutableMapOf<String, String>()
    var i = 0
    while (i < args.size) {
        val name = args[i++].removePrefix("--")
        if ('=' in name) options[name.substringBefore('=')] = name.substringAfter('=')
        else options[name] = args.getOrElse(i++) { "" }
    }
    fun option(name: String, env: String? = null) = options[name] ?: env?.let(System::getenv)
    val config = StubConfig(
        host = option("host") ?: "127.0.0.1",
        port = option("port")?.toInt() ?: 8080,
        admin = option("admin", "MESS_ADMIN"),
        googleClientId = option("google-client-id", "MESS_GOOGLE_CLIENT_ID"),
        releasesDir = option("releases", "MESS_RELEASES")?.let(::File),
        accessTtlSeconds = option("access-ttl-seconds")?.toLong() ?: (15 * 60),
        fileDays = option("file-days")?.toInt() ?: 30,
    )
    val server = StubServer(config)
    val port = try {
        server.start()
    } catch (e: Exception) {
        System.err.println("Cannot start on ${config.host}:${config.port}: $e")
        exitProcess(1)
    }
    println("Mess stand-in server on http://${config.host}:$port (instance ${server.instance})")
    println(
        server.startInvite?.let { "Registration invite code: $it" }
            ?: "No admin given (--admin login:password or MESS_ADMIN): nobody can make registration codes",
    )
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

/** An error answer: [code] is what the client's describe() knows. */
internal class Fail(val status: HttpStatusCode, val code: String, override val message: String) : Exception(message)

internal fun fail(status: HttpStatusCode, code: String, message: String): Nothing = throw Fail(status, code, message)

internal fun badRequest(message: String): Nothing = fail(HttpStatusCode.BadRequest, "bad_request", message)

internal fun notFound(message: String = "Не найдено"): Nothing = fail(HttpStatusCode.NotFound, "not_found", message)

internal fun forbidden(message: String = "Нет доступа"): Nothing = fail(HttpStatusCode.Forbidden, "forbidden", message)

internal val wire = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

internal val UserKey = AttributeKey<User>("mess.user")

internal val ApplicationCall.user: User get() = attributes[UserKey]

/** The /api routes that need no access token. */
private val publicPrefixes = listOf("/api/auth/", "/api/releases/")

internal fun Application.messModule(mess: Mess) {
    install(ContentNegotiation) { json(wire) }
    install(WebSockets) { pingPeriodMillis = 20_000 }
    intercept(ApplicationCallPipeline.Plugins) {
        call.response.header("X-Mess-Instance", mess.instance)
        try {
            val path = call.request.path()
            if (path.startsWith("/api/") && publicPrefixes.none { path.startsWith(it) }) {
                val token = call.request.headers[HttpHeaders.Authorization]
                    ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
                val user = token?.let { mess.locked { userOfAccess(it) } }
                    ?: fail(HttpStatusCode.Unauthorized, "unauthorized", "Нужно войти")
                call.attributes.put(UserKey, user)
            }
            proceed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val error = when (e) {
                is Fail -> e
                is BadRequestException, is ContentTransformationException, is NumberFormatException ->
                    Fail(HttpStatusCode.BadRequest, "bad_request", "Неверный запрос")
                else -> {
                    e.printStackTrace()
                    Fail(HttpStatusCode.InternalServerError, "internal", e.toString())
                }
            }
            if (error.status == HttpStatusCode.Unauthorized && error.code == "unauthorized") {
                call.response.header(HttpHeaders.WWWAuthenticate, "Bearer")
            }
            runCatching { call.respond(error.status, ErrorResponse(error.code, error.message)) }
            finish()
        }
    }
    routing {
        apiRoutes(mess)
        googleRoutes(mess)
    }
}
