// Stand-in for the VPush service app (com.bririvan.vpush/.VPushService), another program: its
// IVPushManager binder keeps the callback each app registers, and sendMessage / sendEvent
// deliver a push to the app registered under a package name.
package com.bririvan.vpush

import android.app.Service
import android.content.Intent
import android.os.IBinder

class VPushService : Service() {

    val callbacks = HashMap<String, IVPushCallback>()

    private val binder = object : IVPushManager.Stub() {
        override fun registerApp(packageName: String, callback: IVPushCallback) {
            callbacks[packageName] = callback
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /** Returns what the app's callback answered, or false when the app has not registered. */
    fun sendMessage(packageName: String, title: String, messageType: String, message: String, data: Map<*, *>): Boolean =
        callbacks[packageName]?.onMessageReceived(title, messageType, message, data) ?: false

    fun sendEvent(packageName: String, event: String, data: String?) {
        callbacks[packageName]?.onEventCallback(event, data)
    }
}
