/*
 * Binds to a push service in another app package and registers this app with it. Service events
 * and messages are relayed to one app-supplied callback. init must run first, since it sets the
 * context that registration and onDestory use. The relay reads the callback at each event, so
 * setCallback may come before or after binding.
 */
package com.bririvan.vpushsdk

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.bririvan.vpush.IVPushCallback
import com.bririvan.vpush.IVPushManager

object VPushManager {


    /**
     * Null until the binding connects, and null again after the service disconnects.
     */
    private var mService: IVPushManager? = null
    private lateinit var mContext: Application
    private var mCallback: IVPushCallback.Stub? = null

    fun init(context: Application) {
        mContext = context
        val intent: Intent = Intent().setClassName("com.bririvan.vpush", "com.bririvan.vpush.VPushService")
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    private val conn: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mService = IVPushManager.Stub.asInterface(service)

            try {
                // Forwards push service events to the callback set by the app
                mService?.registerApp(mContext.packageName, object : IVPushCallback.Stub() {
                    override fun onEventCallback(event: String, data: String?) {
                        mCallback?.onEventCallback(event, data)
                    }

                    override fun onMessageReceived(
                        title: String,
                        messageType: String,
                        message: String,
                        data: MutableMap<Any?, Any?>?
                    ): Boolean {
                        // If no callback has been set, the message is reported as not handled
                        // (false).
                        return mCallback?.onMessageReceived(title, messageType, message, data)
                            ?: false
                    }
                })
            } catch (e: Throwable) {
                // A failed registration is only logged, so the binding stays open and mService
                // stays set.
                e.printStackTrace()
            }


        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
        }
    }

    fun setCallback(callback: IVPushCallback.Stub) {
        mCallback = callback
    }

    fun onDestory() {
        // Throws if init has not run, because mContext is lateinit.
        mContext.unbindService(conn)
    }

}
