/*
 * Stores the Application in a static slot during onCreate; connectivity reads the
 * ConnectivityManager through it, so any use before onCreate throws.
 */
package io.nekohasekai.sfa

import android.net.ConnectivityManager
import android.app.Application as AndroidApplication

class Application : AndroidApplication() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application

        val connectivity: ConnectivityManager
            get() = application.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
}
