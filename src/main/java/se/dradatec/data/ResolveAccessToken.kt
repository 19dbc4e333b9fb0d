package se.dradatec.data

/** Returns an access token, refreshing when the cached one is missing, near expiry or a refresh is forced. */
internal suspend fun Tv4Api.resolveAccessToken(forceRefresh: Boolean): String? {
    // A forced refresh skips the cache and always asks for a new token.
    if (!forceRefresh) {
        tokens.cachedAccessToken()?.let { (tok, expMs) ->
            if (expMs > System.currentTimeMillis() + 60_000) return tok // more than 1 min left
        }
    }
    // Without a stored refresh token, callers get null instead of an error.
    val refresh = tokens.refreshToken() ?: return null
    return exchangeToken(refresh)
}
