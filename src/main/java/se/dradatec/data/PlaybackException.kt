package se.dradatec.data

/**
 * Fel som kan uppstå när uppspelning ska startas.
 */
sealed class PlaybackException private constructor(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /**
     * Användaren måste logga in i appen.
     */
    class LoginRequired(message: String) : PlaybackException(message)

    /**
     * Användaren saknar behörighet till innehållet.
     */
    class NotEntitled(message: String) : PlaybackException(message)

    /**
     * Innehållet kan inte spelas upp i appen.
     */
    class Unavailable(message: String) : PlaybackException(message)

    /**
     * Innehållet är geoblockerat.
     */
    class GeoBlocked(message: String) : PlaybackException(message)

    /**
     * Övriga fel.
     */
    class Generic(message: String, cause: Throwable? = null) : PlaybackException(message, cause)
}
