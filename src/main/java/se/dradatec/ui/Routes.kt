/*
 * Holds fixed route names and patterns with braced placeholders; details and player fill the
 * placeholder with the given id.
 */
package se.dradatec.ui

/** Centraliserade route-strängar. */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val SEARCH = "search"
    const val DETAILS = "details/{mediaId}"
    const val PLAYER = "player/{videoId}"
    const val SETTINGS = "settings"

    /**
     * For example, details("42") yields "details/42".
     */
    fun details(mediaId: String) = "details/$mediaId"
    fun player(videoId: String) = "player/$videoId"
}
