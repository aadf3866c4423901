package mess.desktop.ui

import mess.desktop.googleCredential
import mess.shared.GoogleConfigDto
import mess.shared.GoogleCredential

/** Obtains a Google credential using the server's desktop client id. */
internal suspend fun requestGoogleCredential(config: GoogleConfigDto): GoogleCredential {
    // Without a desktop client id this throws IllegalStateException before any sign-in starts.
    val clientId = config.desktopClientId
        ?: error("Вход через Google на этом сервере не настроен")
    return googleCredential(clientId)
}
