package com.velnevex.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The floating order window's service. Nothing in this app starts it; logging out and deleting the
 * account stop it.
 */
class FloatingOrderService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
