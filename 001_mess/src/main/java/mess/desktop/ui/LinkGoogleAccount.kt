package mess.desktop.ui

import androidx.compose.runtime.State
import mess.client.ChatStore
import mess.desktop.GoogleCancelled
import mess.desktop.googleCredential
import mess.shared.GoogleConfigDto

/** Segue o fluxo de login desktop do Google e vincula a credencial à conta atual. */
internal suspend fun linkGoogleAccount(store: ChatStore, google: State<GoogleConfigDto>) {
    try {
        // A missing desktop client id throws here, and only cancellation is caught, so it
        // propagates.
        val desktopClientId = google.value.desktopClientId!!
        val credential = googleCredential(desktopClientId)
        store.linkGoogle(credential)
    } catch (_: GoogleCancelled) {
        // Cancelado pelo usuário: nada a fazer.
    }
}
