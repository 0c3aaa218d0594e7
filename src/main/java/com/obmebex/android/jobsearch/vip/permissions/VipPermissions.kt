package com.obmebex.android.jobsearch.vip.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import org.koin.core.context.GlobalContext

/** The runtime permissions a video interview needs: camera, microphone and, above Android 11, Bluetooth for headsets. */
object VipPermissions {
    /**
     * The context is looked up in Koin on every access, so Koin must be started before any call.
     */
    private val context: Context get() = GlobalContext.get().get()

    fun required(): Array<String> = buildList {
        add(Manifest.permission.CAMERA)
        add(Manifest.permission.RECORD_AUDIO)
        // SDK_INT > R means Android 12 (API 31) and up, where BLUETOOTH_CONNECT is a runtime
        // permission.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) add(Manifest.permission.BLUETOOTH_CONNECT)
    }.toTypedArray()

    fun hasAllPermissions(): Boolean =
        required().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** [onGranted] when all are held, else [onRequest] with the ones still missing. */
    fun checkPermissions(onGranted: () -> Unit, onRequest: (Array<String>) -> Unit) {
        // The check is redone on each call and never cached, so a grant made in the settings is
        // seen on return.
        val missing = required().filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) onGranted() else onRequest(missing.toTypedArray())
    }

    /** The system settings page of this app, where refused permissions can be granted. */
    fun appSettingsIntent(activityProvider: () -> Activity): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activityProvider().packageName, null))
}
