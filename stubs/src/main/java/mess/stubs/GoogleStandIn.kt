/*
 * Plain stand-in of the Google sign-in service (not Google): a consent step that hands out a
 * one-time code bound to the PKCE challenge, the client id, the redirect URI and an account whose
 * email and name the caller chooses; and the server side that exchanges such a code (checking the
 * PKCE verifier) for sign-in, sign-up tickets and account links.
 *
 * Consent: GET /google/consent?client_id=..&redirect_uri=..&code_challenge=..
 *   &code_challenge_method=S256&state=..&email=..&name=..[&redirect=1]
 * answers the code as text, or with redirect=1 sends the browser to redirect_uri?code=..&state=..
 * Without email it shows a form asking for the email and name, which then redirects.
 */
package mess.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.util.escapeHTML
import java.util.Base64
import mess.shared.AuthResponse
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential
import mess.shared.GoogleLoginRequest
import mess.shared.GoogleLoginResponse
import mess.shared.GoogleRegisterRequest
import mess.shared.UserDto

internal class GoogleAccount(val sub: String, val email: String, val name: String)

internal class GoogleCode(val clientId: String, val redirectUri: String, val challenge: String, val account: GoogleAccount, val expiresAt: Long)

internal class GoogleTicket(val account: GoogleAccount, val expiresAt: Long)

internal class GoogleState {
    val codes = HashMap<String, GoogleCode>()
    val tickets = HashMap<String, GoogleTicket>()
}

private fun Mess.googleClientId(): String =
    config.googleClientId ?: fail(HttpStatusCode.BadRequest, "google_disabled", "Вход через Google на этом сервере не настроен")

/**
 * Any email and name from the query are accepted without any sign-in. The redirect_uri is not
 * checked against registered URIs. Google differs: the user signs in to an existing account, and
 * the redirect URI must be one allowed for the client.
 */
internal fun Mess.consent(clientId: String, redirectUri: String, challenge: String, method: String, email: String, name: String): String {
    if (clientId != googleClientId()) badRequest("Неизвестный client_id")
    // Only S256 is accepted here, while Google also accepts the plain code challenge method.
    if (method != "S256" || challenge.isBlank() || redirectUri.isBlank()) badRequest("Нужны redirect_uri и code_challenge (S256)")
    if ('@' !in email) badRequest("Нужен email")
    // The sub is built from the lowercased email. Google's sub is instead an opaque account id
    // that stays the same when the account's email changes.
    val account = GoogleAccount("stand-in:" + email.trim().lowercase(), email.trim(), name.trim().ifBlank { email.substringBefore('@') })
    val code = Mess.randomToken(24)
    google.codes[code] = GoogleCode(clientId, redirectUri, challenge, account, now() + 5 * 60_000)
    return code
}

/** The account a consent code stands for; the code is used up by any attempt. */
private fun Mess.googleAccount(credential: GoogleCredential): GoogleAccount {
    val clientId = googleClientId()
    val code = google.codes.remove(credential.authCode)
    val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(Mess.sha256(credential.pkceVerifier.toByteArray()))
    if (code == null || code.expiresAt <= now() || code.clientId != clientId || code.redirectUri != credential.redirectUri || code.challenge != challenge) {
        fail(HttpStatusCode.BadRequest, "invalid_google_token", "Google не подтвердил вход")
    }
    return code.account
}

private fun Mess.userOfGoogle(account: GoogleAccount) = users.values.firstOrNull { it.googleSub == account.sub }

internal fun Mess.ticketOf(ticket: String): GoogleTicket =
    google.tickets[ticket]?.takeIf { it.expiresAt > now() }
        ?: fail(HttpStatusCode.BadRequest, "invalid_google_ticket", "Время на завершение вышло, войдите через Google ещё раз")

internal fun Mess.linkGoogle(user: User, account: GoogleAccount) {
    if (userOfGoogle(account)?.let { it !== user } == true) {
        fail(HttpStatusCode.Conflict, "google_taken", "Этот аккаунт Google уже привязан к другому пользователю")
    }
    user.googleSub = account.sub
    user.googleEmail = account.email
}

private fun Mess.googleLogin(credential: GoogleCredential): GoogleLoginResponse {
    val account = googleAccount(credential)
    userOfGoogle(account)?.let { return GoogleLoginResponse(auth = issue(it)) }
    val ticket = Mess.randomToken(24)
    google.tickets[ticket] = GoogleTicket(account, now() + 10 * 60_000)
    return GoogleLoginResponse(ticket = ticket, email = account.email, name = account.name)
}

private fun Mess.googleRegister(r: GoogleRegisterRequest): AuthResponse {
    val account = ticketOf(r.ticket).account
    val invite = checkNewAccount(r.login, null, r.inviteCode)
    if (userOfGoogle(account) != null) fail(HttpStatusCode.Conflict, "google_taken", "Этот аккаунт Google уже привязан к другому пользователю")
    val user = newUser(r.login, checkName(r.displayName.ifBlank { account.name }.ifBlank { r.login }), isAdmin = false, password = null)
    linkGoogle(user, account)
    invite.uses++
    google.tickets.remove(r.ticket)
    return issue(user)
}

private fun Mess.unlinkGoogle(me: User): UserDto {
    if (!me.hasPassword) fail(HttpStatusCode.BadRequest, "google_only", "Аккаунт входит только через Google, отвязать нельзя")
    me.googleSub = null
    me.googleEmail = null
    return me.dto()
}

internal fun Route.googleRoutes(mess: Mess) {
    get("/google/consent") {
        val q = call.request.queryParameters
        if (q["email"].isNullOrBlank()) {
            // Opened by a browser: a form asks for the account, then redirects back with the code.
            val hidden = q.entries().filter { it.key !in setOf("email", "name", "redirect") }.joinToString("") { (k, v) ->
                "<input type=hidden name=\"${k.escapeHTML()}\" value=\"${v.firstOrNull().orEmpty().escapeHTML()}\">"
            }
            call.respondText(
                "<!doctype html><meta charset=utf-8><title>Google (stand-in)</title><form method=get>$hidden" +
                    "<input type=hidden name=redirect value=1><p>Email <input name=email required></p>" +
                    "<p>Имя <input name=name></p><button>Продолжить</button></form>",
                ContentType.Text.Html,
            )
            return@get
        }
        val redirectUri = q["redirect_uri"].orEmpty()
        val code = mess.locked {
            consent(
                q["client_id"].orEmpty(), redirectUri, q["code_challenge"].orEmpty(),
                q["code_challenge_method"].orEmpty(), q["email"].orEmpty(), q["name"].orEmpty(),
            )
        }
        if (q["redirect"] == "1") {
            val state = q["state"].orEmpty().encodeURLParameter()
            call.respondRedirect(redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=${code.encodeURLParameter()}&state=$state")
        } else {
            call.respondText(code)
        }
    }
    get("/api/auth/google/config") {
        call.respond(GoogleConfigDto(desktopClientId = mess.config.googleClientId))
    }
    post("/api/auth/google") {
        val r = call.receive<GoogleLoginRequest>()
        call.respond(mess.locked { googleLogin(r.credential) })
    }
    post("/api/auth/google/register") {
        val r = call.receive<GoogleRegisterRequest>()
        call.respond(mess.locked { googleRegister(r) })
    }
    post("/api/me/google") {
        val r = call.receive<GoogleCredential>()
        reply(mess) { linkGoogle(it, googleAccount(r)); it.dto() }
    }
    delete("/api/me/google") { reply(mess) { unlinkGoogle(it) } }
}
