/*
 * Bridges the Face SDK to React Native: takeFace builds a Face SDK config from the JS map and the
 * current activity, starts capture, and receives frames through a callback. Each frame is encoded
 * as a string in the configured image format; with continuous capture enabled it is emitted as a
 * device event, otherwise it resolves the promise.
 */
package com.dalterio.facesdkreactnative

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import br.com.dalterio.facesdk.Face
import br.com.dalterio.facesdk.FaceCallback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class FaceSdkReactNativeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Incremented by addListener and decremented by removeListeners, which the JS event emitter
   * calls when subscriptions change.
   */
  private var listenerCount = 0

  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount += 1
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    listenerCount -= count
  }

  @ReactMethod
  fun takeFace(faceConfig: ReadableMap, promise: Promise) {
    try {
      // With no current activity this cast throws, so the catch below rejects the promise.
      val context = currentActivity as Context
      val config = mapToFaceConfig(context, faceConfig.toHashMap())
      val faceCallback = object : FaceCallback {
        override fun receiveFrames(image: Bitmap) {
          val face = bitmapToBase64(image, config.imageFormat)
          if (config.continuousCapture.enabled) {
            // JS listeners must subscribe to this exact event name to receive continuous frames.
            sendEvent(reactApplicationContext, "face-sdk-react-native/continuousCapture", face)
          } else {
            promise.resolve(face)
          }
        }
      }
      Face.takeFace(context, config, faceCallback)
    } catch (e: Exception) {
      Log.e(TAG, e.message.toString())
      promise.reject("Error when calling Face SDK React Native", e)
    }
  }

  fun sendEvent(reactContext: ReactContext, eventName: String, params: String) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  override fun getName(): String {
    return NAME
  }

  companion object {
    const val NAME = "FaceSdkReactNative"

    private val TAG = "FaceSDK/FaceSdkReactNativeModule"
  }
}
