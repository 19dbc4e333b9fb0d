/*
 * Builds the app's single navigation graph inside the theme, on a full-size background surface.
 * One NavController, remembered across recompositions, serves every destination. Screens never
 * touch it: they get lambdas that either navigate to a route or pop the stack. Details and Player
 * read their id from the route's arguments, so their routes have to be built through
 * Routes.details and Routes.player for those arguments to be filled.
 */
package se.dradatec

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import se.dradatec.ui.Routes
import se.dradatec.ui.details.DetailsScreen
import se.dradatec.ui.home.HomeScreen
import se.dradatec.ui.login.LoginScreen
import se.dradatec.ui.player.PlayerScreen
import se.dradatec.ui.search.SearchScreen
import se.dradatec.ui.settings.SettingsScreen
import se.dradatec.ui.theme.Play4TvTheme

/**
 * The app's screens over [Routes], on the theme's background. Home comes first, since browsing
 * works signed out; every back or exit pops one screen.
 */
@Composable
fun Play4TvNavHost() {
    Play4TvTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            val nav = rememberNavController()
            // Every screen's back or exit uses this one action, and it removes only the top entry.
            // Player goes back to Details, and Details goes back to Search or Home.
            val back: () -> Unit = { nav.popBackStack() }
            NavHost(navController = nav, startDestination = Routes.HOME) {
                composable(Routes.HOME) {
                    HomeScreen(
                        onOpenShow = { nav.navigate(Routes.details(it)) },
                        onOpenSearch = { nav.navigate(Routes.SEARCH) },
                        onOpenSettings = { nav.navigate(Routes.SETTINGS) },
                    )
                }
                composable(Routes.SEARCH) {
                    SearchScreen(onOpenShow = { nav.navigate(Routes.details(it)) }, onBack = back)
                }
                composable(Routes.DETAILS) { entry ->
                    DetailsScreen(
                        mediaId = entry.arguments?.getString("mediaId").orEmpty(),
                        onPlay = { nav.navigate(Routes.player(it)) },
                        onBack = back,
                    )
                }
                composable(Routes.PLAYER) { entry ->
                    PlayerScreen(videoId = entry.arguments?.getString("videoId").orEmpty(), onExit = back)
                }
                composable(Routes.SETTINGS) {
                    // Login is reached only from Settings, so backing out of it lands on Settings.
                    SettingsScreen(onBack = back, onOpenLogin = { nav.navigate(Routes.LOGIN) })
                }
                composable(Routes.LOGIN) { LoginScreen(onBack = back) }
            }
        }
    }
}
