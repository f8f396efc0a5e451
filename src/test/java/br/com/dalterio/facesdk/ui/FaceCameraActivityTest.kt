/*
 * Drives FaceCameraActivity through its entry point and its gates under Robolectric: Face.takeFace
 * storing the config and callback, a missing camera, each answer to the camera permission request,
 * and the licence activation. Before each test a fresh local HTTP licence server starts and its
 * address goes into the LicenseUtils.SERVER_PROPERTY system property. After the test the server
 * stops and the property is cleared. That server answers every request with a 403 refusal, so each
 * path that reaches the licence check ends with the activity finishing. Dialogs are read through
 * the latest AlertDialog. Permission answers go back through the activity's own result dispatch.
 */
package br.com.dalterio.facesdk.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.Settings
import br.com.dalterio.facesdk.CameraTestHost.waitUntil
import br.com.dalterio.facesdk.DeviceUtils
import br.com.dalterio.facesdk.Face
import br.com.dalterio.facesdk.FaceCallback
import br.com.dalterio.facesdk.FaceState
import br.com.dalterio.facesdk.LicenseUtils
import br.com.dalterio.facesdk.R
import br.com.dalterio.facesdk.config.FaceConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import standin.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
class FaceCameraActivityTest {
    private val application = RuntimeEnvironment.getApplication()
    private val callback = object : FaceCallback {
        override fun receiveFrames(image: Bitmap) = Unit
    }
    /**
     * Assigned in device() before each test and closed in stopServer() after it.
     */
    private lateinit var server: LicenseServerStandIn

    @Before
    fun device() {
        // Each test starts on a device that reports a camera; the no-camera test turns this
        // feature off again.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        server = LicenseServerStandIn()
        // Points LicenseUtils at this server's loopback port; licenseUtilsReadsTheRefusal clears
        // the property to show that no request is made without it.
        System.setProperty(LicenseUtils.SERVER_PROPERTY, server.address)
    }

    @After
    fun stopServer() {
        server.close()
        // Clearing the property keeps a later test from reaching the port of a server that has
        // already stopped.
        System.clearProperty(LicenseUtils.SERVER_PROPERTY)
    }

    /**
     * FaceState is filled in before the activity is built, as Face.takeFace does before it starts
     * the screen; setup() then takes the activity through create, start and resume.
     */
    private fun start(licenseKey: String = "KEY-1"): ActivityController<FaceCameraActivity> {
        FaceState.config = FaceConfig(licenseKey = licenseKey)
        FaceState.callback = callback
        return Robolectric.buildActivity(FaceCameraActivity::class.java).setup()
    }

    /**
     * Each call reads the newest dialog again, so after a click that opens another dialog the next
     * call returns the new one.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        // Idling the main looper runs the work the click posted, such as showing the next dialog
        // or finishing the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Answers the permission request as the system's dialog does. */
    private fun answer(activity: Activity, result: Int) {
        val data = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // Dispatching under the requestPermissions prefix with request code 1 reaches
        // onRequestPermissionsResult. The activity uses code 1 for its request, as
        // deniedPermissionOffersRetryOrSettings checks.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, data)
    }

    /**
     * The licence code keeps licenseKey, isActivated and validityPeriod in this preference file;
     * the tests write and read it directly.
     */
    private fun prefs() = application.getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE)

    @Test
    fun takeFaceStoresACopyOfTheConfigAndTheCallbackAndOpensTheScreen() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = FaceConfig(licenseKey = "KEY-1")

        Face.takeFace(host, config, callback)

        // takeFace stores a copy of the config, not the caller's object, but keeps the callback
        // object itself.
        assertNotSame(config, FaceState.config)
        assertEquals("KEY-1", FaceState.config.licenseKey)
        assertSame(callback, FaceState.callback)
        assertEquals(FaceCameraActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)

        // With a null context takeFace still replaces the stored config, but no activity is
        // started.
        Face.takeFace(null, FaceConfig(licenseKey = "KEY-2"), callback)
        assertEquals("KEY-2", FaceState.config.licenseKey)
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun withoutACameraTheScreenSaysSoAndOkCloses() {
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        // The camera check runs during setup, so the dialog is already showing when start()
        // returns.
        val activity = start().get()

        assertEquals("No camera found", shadowOf(dialog()).title.toString())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionOffersRetryOrSettings() {
        val activity = start().get()
        // The permission request goes out during setup with code 1, the code that answer() reports
        // back.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        val denied = PackageManager.PERMISSION_DENIED

        // Denied while a rationale can be shown: RE-TRY asks again, I'M SURE closes
        shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // An interrupted request, with no results, is answered as a denial
        activity.onRequestPermissionsResult(1, arrayOf(), IntArray(0))
        assertEquals("RE-TRY", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        dialog().dismiss()
        answer(activity, denied)
        // After a plain denial while a rationale can be shown, the confirmation message appears
        // and RE-TRY is still offered.
        assertEquals(activity.getString(R.string.request_permission_confirmation), shadowOf(dialog()).message.toString())
        assertEquals("RE-TRY", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).text.toString())
        val first = shadowOf(activity).lastRequestedPermission
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        // RE-TRY sends a fresh request, seen as a new lastRequestedPermission object that still
        // has code 1.
        assertNotSame(first, shadowOf(activity).lastRequestedPermission)
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        answer(activity, denied)
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // Denied for good: SETTINGS opens the app's details, and back from there still without it
        val again = start().get()
        shadowOf(application.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        answer(again, denied)
        assertEquals("Permissions denied", shadowOf(dialog()).title.toString())
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        // SETTINGS is started for a result. The cancelled result below reaches the activity with
        // the permission still missing, which brings up the "No permissions found" dialog.
        val settings = shadowOf(again).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals("package:${application.packageName}", settings.intent.dataString)
        shadowOf(again).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("No permissions found", shadowOf(dialog()).title.toString())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(again.isFinishing)

        // Granted: on to the licence check
        val granted = start().get()
        // The permission is granted in the shadow application as well as in the answer, so any
        // later check of the permission state also finds it.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        answer(granted, PackageManager.PERMISSION_GRANTED)
        // A grant leads to one activation request; the server refuses it, so the activity
        // finishes.
        waitUntil { granted.isFinishing }
        assertEquals(1, server.requests.size)
    }

    @Test
    fun aRefusedLicenceClearsTheActivationAndClosesWithoutTheCamera() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // A stored activation for a different key does not count: the activity still sends a
        // request for KEY-1.
        prefs().edit().putString("licenseKey", "OTHER").putBoolean("isActivated", true).commit()

        val activity = start("KEY-1").get()

        waitUntil { activity.isFinishing }
        // single() also fails the test if more than one request was sent.
        val request = JSONObject(server.requests.single().body)
        assertEquals("/activate_license", server.requests.single().path)
        assertEquals("KEY-1", request.getString("license_key"))
        val androidId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        // hardware_id is the UUID that getUuidFromString derives from ANDROID_ID, or from the
        // Wi-Fi MAC address when ANDROID_ID is null.
        assertEquals(DeviceUtils.getUuidFromString(androidId ?: DeviceUtils.getWifiMacAddress()), request.getString("hardware_id"))
        assertEquals(DeviceUtils.getOsInfo(), request.getString("os_ver"))
        // The refusal removes every entry from the preference file, not only the activation flag.
        assertTrue(prefs().all.isEmpty())
        // No camera fragment was attached, so the camera never started.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.flCameraActivity))
    }

    @Test
    fun licenceCheckGates() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // A blank key closes at once, without a request
        assertTrue(start("  ").get().isFinishing)
        assertTrue(server.requests.isEmpty())

        // A time-limited activation past its validity date is sent again
        prefs().edit().putString("licenseKey", "KEY-1").putBoolean("isActivated", true).putString("validityPeriod", "2020-01-01").commit()
        val expired = start("KEY-1").get()
        waitUntil { expired.isFinishing }
        assertEquals(1, server.requests.size)

        // Nothing listening at the address: no result, and the same ending
        server.close()
        // The refused activation above already emptied the preferences; a key is stored again so
        // the check below shows that an unreachable server clears them too.
        prefs().edit().putString("licenseKey", "OTHER").commit()
        val offline = start("KEY-1").get()
        waitUntil { offline.isFinishing }
        assertTrue(prefs().all.isEmpty())
        // With no server listening, activateLicense returns null rather than throwing.
        assertNull(LicenseUtils.activateLicense(application, "KEY-1"))
    }

    @Test
    fun licenseUtilsReadsTheRefusal() {
        // The server answered, so a result is expected: status comes from the HTTP reply, error
        // code and message from its JSON body, and response holds the raw body.
        val result = LicenseUtils.activateLicense(application, "KEY-1")!!

        assertEquals(403, result.status)
        assertEquals("license_refused", result.error.code)
        assertEquals("This licence server refuses every activation.", result.error.message)
        assertTrue(result.response.contains("license_refused"))

        System.clearProperty(LicenseUtils.SERVER_PROPERTY)
        // Without the property no request goes out, so the count stays at the single request from
        // the first call.
        assertNull(LicenseUtils.activateLicense(application, "KEY-1"))
        assertEquals(1, server.requests.size)
        assertFalse(server.requests.isEmpty())
    }
}
