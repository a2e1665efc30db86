/*
 * Application entry point that registers OpsLifecycle for activity lifecycle callbacks.
 */
package com.galtedex.app

import android.app.Application

class FilmApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(OpsLifecycle)
    }
}
