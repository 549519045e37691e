/*
 * Process-wide Application that stores itself in a static instance and, on creation, initialises
 * the VPush client and then pre-initialises UMConfigure, in that order. Each step checks its
 * precondition first: the push service package must be installed and an app key must be present in
 * the manifest meta-data. If a check fails, the step logs and returns; exceptions are logged
 * instead of thrown. The memory callbacks only log.
 */
package com.bririvan.vemory

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import com.bririvan.vpush.IVPushCallback
import com.bririvan.vpushsdk.VPushManager

class VemoryApplication : Application() {

    companion object {
        private const val TAG = "VemoryApplication"
        /**
         * Set at the start of onCreate, so reading it before the system calls onCreate throws.
         */
        lateinit var instance: VemoryApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.i(TAG, "VemoryApplication 初始化")
        initializeApp()
    }

    private fun initializeApp() {
        Log.i(TAG, "开始全局初始化")
        initVPush()
        preInitUmengIfPossible()
        Log.i(TAG, "全局初始化完成")
    }

    private fun preInitUmengIfPossible() {
        try {
            val appKey = getMetaDataString("umeng.appkey.android")
            if (appKey.isNullOrBlank()) {
                Log.w(TAG, "Umeng AppKey 未配置，跳过 preInit（请在 AndroidManifest.xml 配置 umeng.appkey.android）")
                return
            }
            // A debuggable build, with FLAG_DEBUGGABLE set, reports channel "dev"; any other build
            // reports "prod".
            val channel = if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "dev" else "prod"
            UMConfigure.preInit(this, appKey, channel)
            Log.i(TAG, "Umeng preInit 完成: channel=$channel")
        } catch (e: Exception) {
            Log.e(TAG, "Umeng preInit 失败: ${e.message}", e)
        }
    }

    private fun getMetaDataString(key: String): String? {
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            appInfo.metaData?.getString(key)
        } catch (_: Exception) {
            // A missing bundle, a missing key or a lookup failure all give null, which the caller
            // treats like a blank key.
            null
        }
    }

    private fun initVPush() {
        try {
            // The callback is registered only after init, and only when the push service package
            // is present.
            if (!isAppInstalled("com.bririvan.vpush")) {
                Log.w(TAG, "VPush 服务未安装，跳过初始化")
                return
            }
            
            Log.i(TAG, "VPush 服务已安装，开始初始化")
            
            VPushManager.init(this)
            
            VPushManager.setCallback(object : IVPushCallback.Stub() {
                override fun onMessageReceived(
                    title: String?,
                    messageType: String?,
                    message: String?,
                    data: MutableMap<Any?, Any?>?
                ): Boolean {
                    Log.i(TAG, "收到 VPush 推送: title=$title, type=$messageType, message=$message")
                    return false
                }

                override fun onEventCallback(event: String?, data: String?) {
                    Log.d(TAG, "VPush event: $event, data: $data")
                }
            })

            Log.i(TAG, "VPush 初始化成功")
        } catch (e: Exception) {
            Log.e(TAG, "VPush 初始化失败: ${e.message}", e)
        }
    }

    private fun isAppInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws for a package it cannot find, which maps to false here.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.w(TAG, "系统内存不足警告")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.w(TAG, "系统请求释放内存: level=$level")
    }
}
