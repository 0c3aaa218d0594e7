/*
 * Declares the Kotlin side of a React Native native module: subclasses implement each
 * profile-header operation, and this base fixes the module's name.
 */
package com.obmebex.android.reactnative.nativemodules.generated

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class IndeedRNBridgeBaseProfileHeaderNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * React Native registers the module under this name, so the JavaScript side must ask for the
   * same string.
   */
  override fun getName() = MODULE_NAME
  abstract fun onHeaderReady(promise: Promise)
  /**
   * The promise is nullable here, so implementations have to handle a call that has no promise.
   */
  abstract fun downloadAndPreviewPDF(url: String, fileName: String?, promise: Promise?)
  abstract fun copyToClipboard(text: String?, promise: Promise)
  abstract fun reportHeight(height: Double, promise: Promise?)
  abstract fun openPhotoSelector(sourceType: String?, promise: Promise?)
  abstract fun openResponsiveCandidateBottomSheet(promise: Promise)
  companion object {
    const val MODULE_NAME = "ProfileHeaderNativeModule"
  }
}
