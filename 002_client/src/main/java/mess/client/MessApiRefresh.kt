/*
 * Asks MessApi.refresh for new bearer tokens using the old refresh token, which may be null, and
 * marks that request as a token refresh.
 */
package mess.client

import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.RefreshTokensParams

internal suspend fun MessApi.refreshBearerTokens(params: RefreshTokensParams): BearerTokens? =
    refresh(params.oldTokens?.refreshToken) { with(params) { it.markAsRefreshTokenRequest() } }
