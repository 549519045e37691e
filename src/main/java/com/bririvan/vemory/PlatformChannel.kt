/*
 * Exposes native Android services to Flutter code over one MethodChannel: reading the current user
 * id and build flavor, handing an APK file to the system installer, and listing, switching and
 * restoring audio output routes. setupChannel must run first, because it stores the Context that
 * every handler later reads. The audio handlers share the companion's original* fields. The first
 * setAudioRoute call snapshots the AudioManager state and later calls leave that snapshot alone.
 * resetAudioRoute restores the snapshot and clears it, so the next setAudioRoute takes a fresh
 * one. Every handler turns a thrown exception into result.error with code "ERROR".
 */
package com.bririvan.vemory

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.UserHandle
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * All state and behaviour live in the companion object, so callers use
 * PlatformChannel.setupChannel without creating an instance.
 */
class PlatformChannel {
    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or its calls never reach
         * this handler.
         */
        private const val CHANNEL = "com.bririvan.vemory/platform"
        
        /**
         * Null means no snapshot is held; setAudioRoute checks it to decide whether to take one,
         * and resetAudioRoute returns early on it.
         */
        private var originalAudioMode: Int? = null
        private var originalSpeakerphoneOn: Boolean? = null
        private var originalBluetoothScoOn: Boolean? = null
        /**
         * Filled only on API 31+ and only when a communication device was set; when it is null,
         * reset clears the device instead of restoring one.
         */
        private var originalCommunicationDevice: AudioDeviceInfo? = null
        /**
         * Shared by all handlers; a later setupChannel call replaces the stored Context.
         */
        private lateinit var context: Context

        fun setupChannel(flutterEngine: FlutterEngine, context: Context) {
            // Assigned before the handler is registered, so no incoming call can reach a method
            // that reads context while it is still uninitialised.
            this.context = context
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
                .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                    when (call.method) {
                        "getCurrentUserId" -> {
                            try {
                                // getCurrentUserId catches its own failures and returns 0, so Dart
                                // gets 0 rather than an error when the hidden method cannot be
                                // reached.
                                result.success(getCurrentUserId())
                            } catch (e: Exception) {
                                result.error("ERROR", "Failed to get current user ID", e.message)
                            }
                        }
                        "getBuildFlavor" -> {
                            try {
                                // The manifest meta-data key "app_flavor" is tried first, trimmed;
                                // a missing bundle, a missing key or a lookup exception all become
                                // "", which sends control to the BuildConfig lookup.
                                val flavor =
                                    try {
                                        val appInfo = context.packageManager.getApplicationInfo(
                                            context.packageName,
                                            PackageManager.GET_META_DATA
                                        )
                                        val meta = appInfo.metaData
                                        meta?.getString("app_flavor")?.trim().orEmpty()
                                    } catch (_: Exception) {
                                        ""
                                    }

                                // Whitespace-only meta-data is empty after trimming and also falls
                                // through.
                                if (flavor.isNotEmpty()) {
                                    result.success(flavor)
                                } else {
                                    // Fall back to BuildConfig.FLAVOR, looked up by reflection
                                    val candidates = listOf(
                                        "${context.packageName}.BuildConfig",
                                        "${PlatformChannel::class.java.`package`?.name}.BuildConfig"
                                    ).distinct()

                                    // The candidates are the BuildConfig named after the runtime
                                    // package name, then the one in this class's package;
                                    // distinct() drops the second when the two names match, so
                                    // com.bririvan.vemory.BuildConfig would be tried only once.
                                    var resolved: String? = null
                                    // The first candidate yielding a non-null String wins; a
                                    // missing class or field, or a non-String value, gives null
                                    // and the next name is tried. A FLAVOR that trims to "" is
                                    // non-null, so it also ends the loop.
                                    for (clazzName in candidates) {
                                        val v =
                                            try {
                                                val clazz = Class.forName(clazzName)
                                                val field = clazz.getDeclaredField("FLAVOR")
                                                (field.get(null) as? String)?.trim()
                                            } catch (_: Exception) {
                                                null
                                            }
                                        if (v != null) {
                                            resolved = v
                                            break
                                        }
                                    }
                                    // With no candidate resolved, Dart receives an empty string,
                                    // not an error.
                                    result.success(resolved ?: "")
                                }
                            } catch (e: Exception) {
                                result.error("ERROR", "Failed to get build flavor", e.message)
                            }
                        }
                        "installApk" -> {
                            try {
                                // A missing "filePath" key gives null and the error branch.
                                val filePath = call.argument<String>("filePath")
                                if (filePath != null) {
                                    // installApk reports failure as false rather than throwing, so
                                    // Dart has to check the boolean.
                                    result.success(installApk(filePath))
                                } else {
                                    result.error("ERROR", "File path is null", null)
                                }
                            } catch (e: Exception) {
                                result.error("ERROR", "Failed to install APK", e.message)
                            }
                        }
                        "setAudioRoute" -> {
                            try {
                                val route = call.argument<String>("route")
                                // Blank strings are rejected along with null; an unknown non-blank
                                // name reaches setAudioRoute and comes back as false.
                                if (route != null && route.isNotBlank()) {
                                    result.success(setAudioRoute(route))
                                } else {
                                    result.error("ERROR", "Route is null", null)
                                }
                            } catch (e: Exception) {
                                result.error("ERROR", "Failed to set audio route", e.message)
                            }
                        }
                        "getAvailableAudioRoutes" -> {
                            try {
                                result.success(getAvailableAudioRoutes())
                            } catch (e: Exception) {
                                result.error(
                                    "ERROR",
                                    "Failed to get available audio routes",
                                    e.message
                                )
                            }
                        }
                        "resetAudioRoute" -> {
                            try {
                                // Succeeds with true even when no snapshot existed, because
                                // resetAudioRoute then returns without changing anything.
                                resetAudioRoute()
                                result.success(true)
                            } catch (e: Exception) {
                                result.error("ERROR", "Failed to reset audio route", e.message)
                            }
                        }
                        else -> result.notImplemented()
                    }
                }
        }

        /**
         * true means only that startActivity returned without throwing; whether the user goes on
         * to install is not observed.
         */
        private fun installApk(filePath: String): Boolean {
            return try {
                val file = File(filePath)
                // A missing file returns false before any intent is built.
                if (!file.exists()) {
                    return false
                }

                val intent = Intent(Intent.ACTION_VIEW)
                // setFlags replaces all flags before the read grant is added. NEW_TASK is needed
                // because starting an activity from a non-Activity Context without it throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The installer has no access to this app's files; the grant lets it read the
                // content URI for this one intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                
                // The authority must match a FileProvider declared in the manifest, and the file
                // must sit under one of its configured paths; otherwise getUriForFile throws, and
                // the catch below returns false.
                val uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileProvider",
                    file
                )
                // This MIME type is what routes the VIEW intent to the package installer.
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

        // UserHandle.myUserId() is hidden API, so it is called by reflection
        private fun getCurrentUserId(): Int {
            // Returns 0 when the method is absent, blocked or returns a non-Int. Android uses 0
            // for the primary user, so callers cannot tell that from a failure.
            return try {
                val method = UserHandle::class.java.getDeclaredMethod("myUserId")
                // myUserId is static, so invoke takes null as its receiver.
                method.isAccessible = true
                val result = method.invoke(null)
                (result as? Int) ?: 0
            } catch (_: Exception) {
                0
            }
        }

        /**
         * Handles four names: speaker, earpiece, headset and bluetooth. Any other name returns
         * false, but only after the snapshot has been taken. Each known route first tears down
         * Bluetooth SCO. All four known routes return true even when selecting the device fails.
         */
        private fun setAudioRoute(route: String): Boolean {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Remember the original state once so resetAudioRoute can restore it
            if (originalAudioMode == null) {
                // For example, a first "speaker" call might store MODE_NORMAL with the
                // speakerphone off. A following "earpiece" call keeps that stored pair, so a reset
                // returns to the state from before the first call.
                originalAudioMode = audioManager.mode
                @Suppress("DEPRECATION")
                originalSpeakerphoneOn = audioManager.isSpeakerphoneOn
                @Suppress("DEPRECATION")
                originalBluetoothScoOn = audioManager.isBluetoothScoOn
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    originalCommunicationDevice = audioManager.communicationDevice
                }
            }

            return when (route) {
                "speaker" -> {
                    stopBluetoothScoIfNeeded(audioManager)
                    // Mode, the deprecated speakerphone flag and, on API 31+, an explicit
                    // communication device are all set, covering both the old and the new routing
                    // APIs.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = true
                    // Below API 31 this returns false at once, leaving the speakerphone flag as
                    // the only switch; the result is ignored here.
                    setCommunicationDeviceIfSupported(
                        audioManager,
                        preferredTypes = intArrayOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    )
                    true
                }
                "earpiece" -> {
                    stopBluetoothScoIfNeeded(audioManager)
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = false
                    setCommunicationDeviceIfSupported(
                        audioManager,
                        preferredTypes = intArrayOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    )
                    true
                }
                "headset" -> {
                    stopBluetoothScoIfNeeded(audioManager)
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = false
                    // On API 31+ the set includes Bluetooth SCO as well as wired and USB headsets.
                    // Before 31, only SCO is attempted, and only when it is usable off-call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setCommunicationDeviceIfSupported(
                            audioManager,
                            preferredTypes = intArrayOf(
                                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                                AudioDeviceInfo.TYPE_USB_HEADSET,
                                AudioDeviceInfo.TYPE_USB_DEVICE
                            )
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        try {
                            if (audioManager.isBluetoothScoAvailableOffCall) {
                                audioManager.startBluetoothSco()
                                audioManager.isBluetoothScoOn = true
                            }
                        } catch (_: Exception) {
                        }
                    }
                    true
                }
                "bluetooth" -> {
                    // Unlike the other routes, the mode is chosen only after the device selection
                    // has succeeded or failed.
                    stopBluetoothScoIfNeeded(audioManager)
                    @Suppress("DEPRECATION")
                    audioManager.isSpeakerphoneOn = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val ok =
                            setCommunicationDeviceIfSupported(
                                audioManager,
                                preferredTypes = intArrayOf(
                                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                                )
                            )
                        // A matched SCO device gives communication mode; without one the mode
                        // drops to MODE_NORMAL. Both paths return true, so Dart cannot tell them
                        // apart from the result.
                        if (ok) {
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            true
                        } else {
                            audioManager.mode = AudioManager.MODE_NORMAL
                            true
                        }
                    } else {
                        // Each legacy SCO step has its own try, so a throwing startBluetoothSco
                        // does not stop the flag from being set.
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        @Suppress("DEPRECATION")
                        try {
                            audioManager.startBluetoothSco()
                        } catch (_: Exception) {
                        }
                        @Suppress("DEPRECATION")
                        try {
                            audioManager.isBluetoothScoOn = true
                        } catch (_: Exception) {
                        }
                        true
                    }
                }
                else -> false
            }
        }

        /**
         * Speaker is reported true unconditionally; the other three are detected. For example,
         * outputs holding BUILTIN_EARPIECE and BLUETOOTH_A2DP give earpiece=true, bluetooth=true
         * and headset=false. A2DP counts here, while the bluetooth route itself selects only SCO
         * devices.
         */
        private fun getAvailableAudioRoutes(): Map<String, Boolean> {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val routes = mutableMapOf<String, Boolean>(
                "speaker" to true,
                "earpiece" to false,
                "headset" to false,
                "bluetooth" to false
            )

            try {
                val outputs =
                    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
                // An empty list or a thrown exception skips to the deprecated-flag checks below.
                if (outputs.isNotEmpty()) {
                    routes["earpiece"] = outputs.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    routes["bluetooth"] = outputs.any {
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    }
                    routes["headset"] = outputs.any {
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                            it.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
                            it.type == AudioDeviceInfo.TYPE_USB_DEVICE
                    }
                    return routes
                }
            } catch (_: Exception) {
            }

            // Fallback when the device list is empty or unavailable
            try {
                // In the fallback, the earpiece is assumed to be present.
                routes["earpiece"] = true
            } catch (_: Exception) {
            }

            @Suppress("DEPRECATION")
            try {
                // Each deprecated check has its own try, so one failure keeps that entry at its
                // default without affecting the others.
                routes["headset"] = audioManager.isWiredHeadsetOn
            } catch (_: Exception) {
            }

            @Suppress("DEPRECATION")
            try {
                routes["bluetooth"] = audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn
            } catch (_: Exception) {
            }

            return routes
        }

        /**
         * Without a snapshot this is a no-op, so a reset before any set, or a repeated reset,
         * changes nothing. SCO is stopped and the device restored before the mode and flags.
         */
        private fun resetAudioRoute() {
            if (originalAudioMode == null) return

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            stopBluetoothScoIfNeeded(audioManager)
            resetCommunicationDeviceIfSupported(audioManager)
            originalAudioMode?.let { audioManager.mode = it }
            @Suppress("DEPRECATION")
            originalSpeakerphoneOn?.let { audioManager.isSpeakerphoneOn = it }
            @Suppress("DEPRECATION")
            try {
                originalBluetoothScoOn?.let { audioManager.isBluetoothScoOn = it }
            } catch (_: Exception) {
            }
            // Clearing the snapshot makes the next setAudioRoute record the state current at that
            // time.
            originalAudioMode = null
            originalSpeakerphoneOn = null
            originalBluetoothScoOn = null
            originalCommunicationDevice = null
        }

        /**
         * Runs before every route change and reset, even if SCO was never started. Each call has
         * its own try, so a throwing stop does not skip clearing the flag.
         */
        private fun stopBluetoothScoIfNeeded(audioManager: AudioManager) {
            @Suppress("DEPRECATION")
            try {
                audioManager.stopBluetoothSco()
            } catch (_: Exception) {
            }
            @Suppress("DEPRECATION")
            try {
                audioManager.isBluetoothScoOn = false
            } catch (_: Exception) {
            }
        }

        /**
         * Returns true only on API 31+ when a matching device is available and
         * setCommunicationDevice reports success.
         */
        private fun setCommunicationDeviceIfSupported(
            audioManager: AudioManager,
            preferredTypes: IntArray
        ): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
            val candidates = audioManager.availableCommunicationDevices
            // The match follows the order of availableCommunicationDevices, not of preferredTypes.
            // If a wired headset is listed before an SCO device, the headset is picked even though
            // SCO comes first in the headset route's array.
            val selected = candidates.firstOrNull { device -> preferredTypes.contains(device.type) }
                ?: return false
            return try {
                audioManager.setCommunicationDevice(selected)
            } catch (_: Exception) {
                false
            }
        }

        private fun resetCommunicationDeviceIfSupported(audioManager: AudioManager) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
            try {
                val prev = originalCommunicationDevice
                // No recorded device means clearCommunicationDevice is used, dropping this app's
                // device request instead of restoring a previous one.
                if (prev == null) {
                    audioManager.clearCommunicationDevice()
                } else {
                    audioManager.setCommunicationDevice(prev)
                }
            } catch (_: Exception) {
            }
        }
    }
}
