/*
 * Enumerates device platforms; ANDROID is the only constant.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
enum class DeviceType {
    ANDROID
}
