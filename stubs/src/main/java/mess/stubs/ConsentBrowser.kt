/*
 * Stand-in for the web browser in the Google sign-in flow (no browser and no Google page are
 * involved): registered as the https URL handler, it receives the authorization URL that the app
 * opens, gives consent for it at the stand-in server's /google/consent with a chosen account, and
 * follows the redirect to the app's loopback address, as a browser would.
 *
 * Run: java -cp <stubs classpath> mess.stubs.ConsentBrowserKt <authorization URL>
 * MESS_SERVER (default http://127.0.0.1:8080) names the stand-in server; MESS_GOOGLE_EMAIL and
 * MESS_GOOGLE_NAME the Google account (default user@example.com, "Google User").
 */
package mess.stubs

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Consents to [authUrl] as [email] at [server] and follows the redirect back to the app. */
fun consent(authUrl: String, server: String, email: String, name: String) {
    fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
    val url = "${server.trimEnd('/')}/google/consent?${URI(authUrl).rawQuery}&email=${enc(email)}&name=${enc(name)}&redirect=1"
    val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
    val answer = client.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
    check(answer.statusCode() == 200) { "consent refused: ${answer.statusCode()} ${answer.body()}" }
}

fun main(args: Array<String>) {
    val env = System.getenv()
    consent(
        args.single(),
        env["MESS_SERVER"] ?: "http://127.0.0.1:8080",
        env["MESS_GOOGLE_EMAIL"] ?: "user@example.com",
        env["MESS_GOOGLE_NAME"] ?: "Google User",
    )
}
