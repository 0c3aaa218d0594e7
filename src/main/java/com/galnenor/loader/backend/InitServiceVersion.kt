/*
 * Two enum values, V3 and V2, guarded by @Keep.
 */
package com.galnenor.loader.backend

import androidx.annotation.Keep

@Keep
enum class InitServiceVersion {
    V3, V2
}
