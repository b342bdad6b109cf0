/*
 * Initializes Firebase when the app process starts, before any activity runs.
 */
package com.velnevex.app

import android.app.Application

import com.google.firebase.FirebaseApp

class VelneVexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
