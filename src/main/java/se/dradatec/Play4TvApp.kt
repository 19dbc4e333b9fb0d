/*
 * Builds the single AppContainer at process start; activities reach it by casting their
 * application.
 */
package se.dradatec

import android.app.Application
import se.dradatec.di.AppContainer

class Play4TvApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
