/*
 * Renders the desktop client's sign-in form: password login, registration with an invitation code,
 * and sign-in through Google. Every field is remembered local state. Both submit and
 * signInWithGoogle run through signIn, which owns the busy and error flags and clears googleJob
 * when it ends. When a Google sign-in returns an account that is not yet linked, it is stored in
 * signup. In that mode the form either links it by logging in with a password, or registers a new
 * account without one. The server address drives a delayed lookup of the server's Google config,
 * and that config decides whether the Google button is shown.
 */
package mess.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import mess.client.GoogleSignup
import mess.client.describe
import mess.desktop.AppState
import mess.desktop.GoogleCancelled
import mess.shared.GoogleConfigDto

@Composable
fun LoginScreen(app: AppState) {
    var registering by remember { mutableStateOf(false) }
    var server by remember { mutableStateOf(app.defaultServer) }
    var showServer by remember { mutableStateOf(false) }
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A non-null value is a Google account that is not linked yet; its ticket is passed to login
    // or registerWithGoogle by submit.
    var signup by remember { mutableStateOf<GoogleSignup?>(null) }
    // Holds the default config until the first lookup finishes; the Google button appears only
    // once desktopClientId is non-null.
    var google by remember { mutableStateOf(GoogleConfigDto()) }
    // Non-null only while a Google attempt runs. It separates Google-busy from submit-busy for the
    // spinner, the browser hint and its cancel button.
    var googleJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Узнаём, есть ли Google-вход на сервере, когда человек закончит вводить адрес.
    LaunchedEffect(server) {
        // Each edit of server restarts this effect and cancels the previous one during its delay.
        // Only an address left unchanged for 400 ms is queried: typing "a" then "ab" within that
        // time fetches the config for "ab" only.
        delay(400)
        google = app.googleConfig(server)
    }

    // Пароль не нужен только при регистрации нового аккаунта через Google.
    val needsPassword = signup == null || !registering

    // Запускает попытку входа с общим состоянием «занят → ошибка».
    // Закрытое окно входа Google ([GoogleCancelled]) ошибкой не считается,
    // отмена корутины пробрасывается дальше; в конце [busy] и [googleJob] сбрасываются.
    fun signIn(attempt: suspend () -> Unit): Job? {
        // A second attempt while one is running is dropped and returns null.
        if (busy) return null
        busy = true
        error = null
        return scope.launch {
            try {
                attempt()
            } catch (_: GoogleCancelled) {
                // Закрыл окно входа: это не ошибка.
            } catch (e: CancellationException) {
                // This catch comes before the Exception branch. Otherwise a cancel from the
                // browser-hint button would be shown as an error message.
                throw e
            } catch (e: Exception) {
                error = describe(e)
            } finally {
                // The finally block runs on success, failure and cancellation, so the form is
                // re-enabled in every case and the browser hint disappears.
                busy = false
                googleJob = null
            }
        }
    }

    fun submit() {
        signIn {
            // The cases are tried in order. A ticket plus the registration tab means a Google
            // registration with no password. A ticket alone means a login that links Google.
            // Registration alone means an invite signup; anything else is a plain login. A blank
            // name falls back to the login, so "anna" with an empty name registers as "anna".
            val ticket = signup?.ticket
            when {
                ticket != null && registering -> app.registerWithGoogle(
                    server, ticket, code, login, name.ifBlank { login },
                )
                ticket != null -> app.login(server, login, password, ticket)
                registering -> app.register(server, code, login, name.ifBlank { login }, password)
                else -> app.login(server, login, password)
            }
        }
    }

    fun signInWithGoogle() {
        // The returned job is kept so that the cancel button below can stop the browser flow.
        googleJob = signIn {
            val found = app.googleSignIn(server, ::requestGoogleCredential)
            // A non-null result switches the form into linking mode. The Google name fills the
            // name field only if the user has not typed one.
            if (found != null) {
                signup = found
                if (name.isBlank()) name = found.name
            }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.width(360.dp),
        ) {
            Text("Mess", style = MaterialTheme.typography.headlineMedium)

            signup?.let {
                Text(
                    "Аккаунт Google ${it.email} ещё не связан с Mess. Войдите своим " +
                        "логином и паролем, чтобы привязать его, или создайте новый " +
                        "аккаунт по приглашению.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Tab 0 is login and tab 1 is registration; in linking mode the same tabs are
            // relabelled for linking an existing account or creating a new one.
            SecondaryTabRow(selectedTabIndex = if (registering) 1 else 0) {
                Tab(selected = !registering, onClick = { registering = false }) {
                    Text(if (signup != null) "Есть аккаунт" else "Вход")
                }
                Tab(selected = registering, onClick = { registering = true }) {
                    Text(if (signup != null) "Новый аккаунт" else "Регистрация")
                }
            }

            if (registering) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Код приглашения") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                label = { Text("Логин") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (registering) {
                // ::submit is passed to onEnter on both the name and password fields. In Google
                // registration the password is hidden, so the name field still carries it.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Имя") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().onEnter(::submit),
                )
            }
            if (needsPassword) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().onEnter(::submit),
                )
            }
            if (showServer) {
                OutlinedTextField(
                    value = server,
                    onValueChange = { server = it },
                    label = { Text("Адрес сервера") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // In Google registration needsPassword is false, so a filled login with an empty
            // password still enables the button.
            val canSubmit = !busy && login.isNotBlank() && (password.isNotBlank() || !needsPassword)
            Button(
                onClick = ::submit,
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The spinner shows only for form submits; during a Google attempt the button
                // keeps its label, disabled, and the hint below explains the wait.
                if (busy && googleJob == null) {
                    CircularProgressIndicator(
                        Modifier.height(18.dp).width(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(when {
                        signup != null && !registering -> "Войти и привязать Google"
                        registering -> "Создать аккаунт"
                        else -> "Войти"
                    })
                }
            }

            // Only one of these three is shown: the in-progress hint with a cancel, a cancel that
            // leaves linking mode, or the Google button when the server offers it.
            if (googleJob != null) {
                Text(
                    "Продолжите вход в открывшемся браузере.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Cancelling the job throws CancellationException inside the attempt; signIn
                // rethrows it and its finally block resets busy and googleJob.
                TextButton(onClick = { googleJob?.cancel() }) { Text("Отмена") }
            } else if (signup != null) {
                // Disabled while busy, so signup cannot be cleared while a request using its
                // ticket is running.
                TextButton(onClick = { signup = null }, enabled = !busy) {
                    Text("Отмена")
                }
            } else if (google.desktopClientId != null) {
                OutlinedButton(
                    onClick = ::signInWithGoogle,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Войти через Google") }
            }

            Spacer(Modifier.height(4.dp))
            // Hiding the field keeps the entered address, and the config lookup for it stays in
            // effect.
            TextButton(onClick = { showServer = !showServer }) {
                Text(if (showServer) "Скрыть адрес сервера" else "Адрес сервера…")
            }
        }
    }
}
