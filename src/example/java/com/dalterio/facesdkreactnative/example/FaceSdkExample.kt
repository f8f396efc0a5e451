/*
 * Plays a React Native host app's part on Robolectric. A context routes device events to a lambda.
 * A promise reports how it settles without React Native's native libraries. faceConfigMap builds
 * the configuration map that JavaScript would send. The test sets the licence server's address as
 * a system property, gives the application a camera and permission, registers the module through
 * its package and calls takeFace twice. After the first call it drives the started
 * FaceCameraActivity's main looper until the screen finishes. The second call sends the map
 * without licenseKey. The property has to be set before takeFace runs and is cleared before the
 * server closes.
 */
package com.dalterio.facesdkreactnative.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import br.com.dalterio.facesdk.LicenseUtils
import br.com.dalterio.facesdk.ui.FaceCameraActivity
import com.dalterio.facesdkreactnative.FaceSdkReactNativeModule
import com.dalterio.facesdkreactnative.FaceSdkReactNativePackage
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LicenseServerStandIn

/** The React Native host's context: its JS modules are an event emitter that hands events to [onEvent]. */
class HostReactContext(base: Context, private val onEvent: (String, Any?) -> Unit) : ReactApplicationContext(base) {
  /**
   * Whatever jsInterface is asked for, an RCTDeviceEventEmitter built from the lambda is returned.
   * The unchecked cast only holds when the caller asked for RCTDeviceEventEmitter. A caller asking
   * for any other interface gets a ClassCastException where it uses the result.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> onEvent(name, data) } as T
}

/**
 * The host's promise. Rejecting through PromiseImpl builds a WritableNativeMap, which needs React
 * Native's native libraries; this one hands the code and message to [onReject] instead.
 */
class HostPromise(onResolve: (Any?) -> Unit, private val onReject: (String?, String?) -> Unit) :
  PromiseImpl({ args -> onResolve(args.firstOrNull()) }, null) {
  // The code, and the message or else the throwable's message, go to onReject, and userInfo is
  // dropped. No WritableNativeMap is built, so no native library is loaded.
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = onReject(code, message ?: throwable?.message)
}

/** The map as the bridge hands it over; JavaOnlyMap.from of this React Native version loses the entries. */
fun jsMap(map: Map<String, Any>): JavaOnlyMap = JavaOnlyMap.of(*map.flatMap { listOf(it.key, it.value) }.toTypedArray())

/** What a JavaScript app sends to takeFace: every key that mapToFaceConfig reads, numbers as Double. */
fun faceConfigMap(): Map<String, Any> {
  // Builds a text block with the four keys each text option carries, white at 14 by default. A
  // disabled text still carries its content.
  fun text(content: String, colour: String = "#FFFFFF", size: Double = 14.0, enabled: Boolean = true) =
    mapOf("enabled" to enabled, "content" to content, "textColor" to colour, "textSize" to size)
  // Width and height are Doubles, the way numbers arrive from JavaScript.
  fun size(width: Double, height: Double) = mapOf("width" to width, "height" to height)
  // Every icon is enabled, dark grey and 32x32; only the file name changes, such as
  // facesdk_ic_close.
  fun icon(file: String) = mapOf("enabled" to true, "iconFile" to file, "iconColor" to "#323232", "iconSize" to size(32.0, 32.0))
  // This 56x56 white button with 8 padding and a disabled label serves back, switch camera and
  // capture. The flash button is written out in full below because it has two icon and label
  // pairs.
  fun button(icon: String, label: String) = mapOf(
    "enabled" to true, "backgroundColor" to "#FFFFFF", "buttonPadding" to 8.0, "buttonSize" to size(56.0, 56.0),
    "iconOptions" to icon(icon), "labelOptions" to text(label, "#323232", enabled = false)
  )
  // Times are Doubles in milliseconds, for example faceDetection timeToCapture 3000.0. Colours are
  // hex strings, and #CC000000 carries an alpha byte.
  return mapOf(
    "licenseKey" to "EXAMPLE-KEY",
    "resolutionPreset" to "HIGH",
    "lensDirection" to "FRONT",
    "imageFormat" to "JPEG",
    "flashEnabled" to false,
    "fontFamily" to "facesdk_opensans_bold",
    "continuousCapture" to mapOf("enabled" to false, "timeToCapture" to 1000.0, "maxNumberFrames" to 5.0),
    "faceDetection" to mapOf(
      "enabled" to true, "autoCapture" to true, "multipleFacesEnabled" to false,
      "timeToCapture" to 3000.0, "maxFaceDetectionTime" to 40000.0
    ),
    "mask" to mapOf(
      "enabled" to true, "type" to "FACE", "backgroundColor" to "#CC000000",
      "frameColor" to "#FFFFFF", "frameEnabledColor" to "#16AC81", "frameErrorColor" to "#E25353"
    ),
    "titleText" to text("Face capture", size = 20.0),
    "helpText" to text("Fit your face in the shape below"),
    "loadingText" to text("Processing..."),
    "feedbackText" to mapOf(
      "enabled" to true, "textColor" to "#FFFFFF", "textSize" to 14.0,
      "messages" to mapOf(
        "noFaceDetectedMessage" to "No face found",
        "multipleFacesDetectedMessage" to "Several faces found",
        "detectedFaceIsCenteredMessage" to "Hold still",
        "detectedFaceIsTooCloseMessage" to "Move away",
        "detectedFaceIsTooFarMessage" to "Come closer",
        "detectedFaceIsOnTheLeftMessage" to "Move the phone right",
        "detectedFaceIsOnTheRightMessage" to "Move the phone left",
        "detectedFaceIsTooUpMessage" to "Move the phone down",
        "detectedFaceIsTooDownMessage" to "Move the phone up",
        "faceDetectionDisabledMessage" to "Face detection off"
      )
    ),
    "backButton" to button("facesdk_ic_close", "Back"),
    "flashButton" to mapOf(
      "enabled" to true, "backgroundColor" to "#FFFFFF", "buttonPadding" to 8.0, "buttonSize" to size(56.0, 56.0),
      "flashOnIconOptions" to icon("facesdk_ic_flash_on"), "flashOnLabelOptions" to text("Flash on", enabled = false),
      "flashOffIconOptions" to icon("facesdk_ic_flash_off"), "flashOffLabelOptions" to text("Flash off", enabled = false)
    ),
    "switchCameraButton" to button("facesdk_ic_switch_camera", "Switch"),
    "captureButton" to button("facesdk_ic_capture", "Capture")
  )
}

/**
 * Does a React Native host app's part, on Robolectric: registers the module through its package,
 * calls takeFace from "JavaScript" and prints how the promise settles and each event. The licence
 * server is the stand-in, which refuses every key, so the capture screen closes after its check.
 */
@RunWith(RobolectricTestRunner::class)
class FaceSdkExample {
  @Test
  fun run() {
    // use closes the server when the block ends, also when it ends by an exception.
    // activateLicense reads the property at call time and makes no request without it, so the
    // property is set first.
    LicenseServerStandIn().use { server ->
      System.setProperty(LicenseUtils.SERVER_PROPERTY, server.address)
      val application = RuntimeEnvironment.getApplication()
      // Robolectric's shadow package manager starts with no camera feature; this line reports one.
      shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
      // The shadow application starts with no granted permissions; this grants CAMERA.
      shadowOf(application).grantPermissions(Manifest.permission.CAMERA)

      // A plain started Activity serves as the host's current activity. Its shadow records the
      // intents started from it.
      val host = Robolectric.buildActivity(Activity::class.java).setup().get()
      // Every event the module emits through getJSModule lands here, and only the first 40
      // characters of its data are printed.
      val context = HostReactContext(application) { name, data -> println("event $name: ${data.toString().take(40)}...") }
      // Records host as the context's current activity, the one whose shadow is then asked for the
      // started intent.
      context.onHostResume(host)
      // single() fails the run if the package returns no module or more than one.
      val module = FaceSdkReactNativePackage().createNativeModules(context).single() as FaceSdkReactNativeModule
      println("registered native module ${module.name}")
      // A factory, so each call gets a fresh promise whose printout is labelled with the call's
      // name.
      val promise = { call: String ->
        HostPromise({ println("$call: promise resolved with ${it.toString().take(40)}...") }, { code, message -> println("$call: promise rejected: $code ($message)") })
      }

      println("takeFace with a full configuration")
      module.takeFace(jsMap(faceConfigMap()), promise("takeFace"))
      // nextStartedActivity hands back the intent takeFace started from host and removes it from
      // the shadow's queue.
      val intent = shadowOf(host).nextStartedActivity
      println("the SDK opened ${intent.component?.className}")
      // Builds the screen from that very intent and takes it through create, start and resume.
      val screen = Robolectric.buildActivity(FaceCameraActivity::class.java, intent).setup().get()
      // Gives the screen at most 10 seconds of wall-clock time to finish after its licence check.
      val end = System.currentTimeMillis() + 10_000
      while (!screen.isFinishing && System.currentTimeMillis() < end) {
        // Each pass runs every task due on the main looper. The short sleep lets work off that
        // looper progress between passes.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
      }
      // server.requests holds every activation request the server received during the run.
      println("licence server at ${server.address}: ${server.requests.size} activation(s) received, refused")
      println("capture screen closed: ${screen.isFinishing}")

      println("takeFace with a configuration that lacks licenseKey")
      // The same map minus licenseKey; the promise's printout shows whether takeFace resolves or
      // rejects it.
      module.takeFace(jsMap(faceConfigMap() - "licenseKey"), promise("takeFace"))
      // Cleared inside use, before the server closes, so no later activation in this JVM reads the
      // address of a closed server.
      System.clearProperty(LicenseUtils.SERVER_PROPERTY)
    }
  }
}
