/*
 * Keeps the running application in a static field set in onCreate; reading it before then throws.
 */
package com.pelledex.hls.app

import android.app.Application

class AppApplication : Application() {
    companion object {
        private lateinit var instance: AppApplication

        fun getInstance() = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
