/*
 * Converts stored tokens into Ktor bearer tokens, or null when nothing is stored.
 */
package mess.client

import io.ktor.client.plugins.auth.providers.BearerTokens

internal suspend fun MessApi.loadBearerTokens(): BearerTokens? =
    tokens.load()?.let { BearerTokens(it.accessToken, it.refreshToken) }
