/*
 * Signs a user in to Google with PKCE, using the browser and a one-shot loopback HTTP server, and
 * runs on Dispatchers.IO. It generates a verifier, its SHA-256 challenge and a random state, then
 * starts a server on a free port. The server's handler answers every request with a small page and
 * completes a shared deferred once a request carries state or error. The consent URL carries the
 * port-specific redirect; after opening it, the code waits up to five minutes, checks the state
 * and code, and returns code, verifier and redirect as a GoogleCredential.
 */
package mess.desktop

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.minutes
import mess.shared.GoogleCredential

/**
 * Desktop-вход через Google: PKCE + системный браузер +
 * временный localhost-сервер на `127.0.0.1:{random}`.
 */
suspend fun googleCredential(
    clientId: String,
    /** Opens the consent page; the system browser unless a caller hands in another. */
    browse: (URI) -> Unit = { java.awt.Desktop.getDesktop().browse(it) },
): GoogleCredential = withContext(Dispatchers.IO) {
    // 48 random bytes encode to 64 URL-safe characters without padding, inside the 43–128 length a
    // PKCE verifier allows.
    val verifier = randomUrlSafe(48)
    // The 32-byte digest encodes to 43 characters; this matches the "S256" method sent in the URL.
    val challenge = base64Url(
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.UTF_8)),
    )
    val state = randomUrlSafe(16)
    // The server thread completes this and the coroutine awaits it; later complete calls are
    // ignored, so only the first response counts.
    val result = CompletableDeferred<Map<String, String>>()

    // Port 0 lets the OS pick a free port, and binding to loopback keeps the server off other
    // interfaces.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val params = parseQuery(exchange.requestURI.rawQuery)
        val ok = params.containsKey("code")
        val body = (
            "<!doctype html><meta charset=utf-8><title>Mess</title>" +
                "<body style=\"font:16px sans-serif;margin:3em\">" +
                (if (ok) "Готово, вернитесь в Mess." else "Вход не выполнен. Вернитесь в Mess.") +
                "</body>"
            ).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        // The length is known up front, so the response is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
        // Завершаем только на ответ авторизации; прочие запросы (например, favicon) его не трогают.
        if (params.containsKey("state") || params.containsKey("error")) {
            // The page is sent before completing, so the browser still gets its reply even though
            // the server stops soon after.
            result.complete(params)
        }
    }
    server.start()

    try {
        // The redirect uses the actually bound port, and the same string goes into the credential.
        val redirect = "http://127.0.0.1:${server.address.port}/"
        val authUrl = buildString {
            append("https://accounts.google.com/o/oauth2/v2/auth?")
            append(
                listOf(
                    "client_id" to clientId,
                    "redirect_uri" to redirect,
                    "response_type" to "code",
                    "scope" to "openid email profile",
                    "code_challenge" to challenge,
                    "code_challenge_method" to "S256",
                    "state" to state,
                    "prompt" to "select_account",
                ).joinToString("&") { (k, v) ->
                    "$k=${java.net.URLEncoder.encode(v, Charsets.UTF_8)}"
                },
            )
        }
        browse(URI(authUrl))

        // After five minutes the wait yields null, which is reported as cancellation.
        val params = withTimeoutOrNull(5.minutes) { result.await() }
            ?: throw GoogleCancelled()
        val code = params["code"]
        // An error response, a mismatched state and a missing code all end as GoogleCancelled.
        if (params["state"] != state || code == null) throw GoogleCancelled()
        GoogleCredential(
            authCode = code,
            pkceVerifier = verifier,
            redirectUri = redirect,
        )
    } finally {
        // This runs on success, timeout or an exception from browse, with no grace delay.
        server.stop(0)
    }
}

private val random = SecureRandom()

private fun randomUrlSafe(bytes: Int): String {
    val buf = ByteArray(bytes)
    random.nextBytes(buf)
    return base64Url(buf)
}

private fun base64Url(bytes: ByteArray): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

/**
 * A null query gives an empty map. Pieces without '=' are dropped, and limit 2 keeps any later '='
 * in the value. Decoding happens after splitting, so encoded '&' and '=' survive, and for a
 * duplicate key the last value wins.
 */
private fun parseQuery(raw: String?): Map<String, String> =
    (raw ?: "").split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        java.net.URLDecoder.decode(k, Charsets.UTF_8) to
            java.net.URLDecoder.decode(v, Charsets.UTF_8)
    }
