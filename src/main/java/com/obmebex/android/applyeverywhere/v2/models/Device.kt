/*
 * Records a device platform with optional OS and app versions.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class Device(
    val platform: DeviceType,
    val osVersion: String? = null,
    val appVersion: String?
)
