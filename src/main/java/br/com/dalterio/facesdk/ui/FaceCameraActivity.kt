/*
 * Gates the face camera screen behind three checks done in order: the device has a camera, the
 * first required camera permission is granted, and a license key is activated. onCreate starts the
 * chain, and each later step calls checkLicense once its own check passes. Those callers are the
 * permission callback, the return from the settings screen, and the retry dialog. checkLicense
 * either trusts the activation cached in the private "LicensePrefs" store or activates the key
 * again on a worker thread. Success hides the progress bar and shows FaceCameraFragment. A failed
 * activation clears the store and closes the activity.
 */
package br.com.dalterio.facesdk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import br.com.dalterio.facesdk.AlertDialogHelper
import br.com.dalterio.facesdk.CameraPermissions
import br.com.dalterio.facesdk.DialogButton
import br.com.dalterio.facesdk.FaceCameraFragment
import br.com.dalterio.facesdk.FaceState
import br.com.dalterio.facesdk.LicenseUtils
import br.com.dalterio.facesdk.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

class FaceCameraActivity : AppCompatActivity() {

    /**
     * Shown while the license is resolved and hidden just before the camera fragment is added.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Registered in onCreate, because AndroidX requires registration before the activity starts.
     * Its callback handles the return from the app settings screen.
     */
    private lateinit var intentActivityResultLauncher: ActivityResultLauncher<Intent>
    /**
     * Kept so showCameraFragment can tell a fresh start from a recreation.
     */
    private var savedInstanceState: Bundle? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * A single editor shared by every write in activateLicense, including the clear on failure.
     */
    private lateinit var editor: SharedPreferences.Editor

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_camera)

        this.supportActionBar?.hide()
        this.savedInstanceState = savedInstanceState
        this.progressBar = findViewById(R.id.progressBar)
        this.intentActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                handlePermissionResult(this, result)
            }
        // Holds the keys licenseKey, isActivated and validityPeriod that checkLicense compares
        // against the configured key.
        this.sharedPreferences = getSharedPreferences("LicensePrefs", Context.MODE_PRIVATE)
        this.editor = sharedPreferences.edit()

        // Without any camera, only an OK dialog is shown, and the permission and license checks
        // never run.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            AlertDialogHelper(
                "No camera found",
                "No camera found on device.",
                DialogButton("OK") {
                    finish()
                },
                null
            ).show(this)
        } else {
            // Only the first required permission decides the branch, but every required permission
            // is requested under request code 1.
            val permissions = CameraPermissions.REQUIRED_PERMISSIONS
            if (ContextCompat.checkSelfPermission(
                    this,
                    permissions[0]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The outcome arrives later in onRequestPermissionsResult with the same request
                // code 1.
                ActivityCompat.requestPermissions(this, permissions, 1)
            } else {
                checkLicense()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for any other request code are ignored.
        if (requestCode == 1) {
            // An interrupted request delivers no results and is answered as a denial.
            if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
                // A denial with no rationale allowed means the system will not show the prompt
                // again, so only the settings screen can grant it. The SETTINGS button opens the
                // app details page, and the return is handled by handlePermissionResult. Below API
                // 23 the else branch is taken.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    AlertDialogHelper(
                        "Permissions denied",
                        getString(R.string.request_permission_settings),
                        DialogButton("OK") {
                            finish()
                        },
                        DialogButton("SETTINGS") {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.fromParts("package", this.packageName, null)
                            intent.data = uri
                            intentActivityResultLauncher.launch(intent)
                        }
                    ).show(this)
                } else {
                    // The user may still be asked, so RE-TRY requests again with code 1 and comes
                    // back to this method.
                    AlertDialogHelper(
                        "Permissions denied",
                        getString(R.string.request_permission_confirmation),
                        DialogButton("I'M SURE") {
                            finish()
                        },
                        DialogButton("RE-TRY") {
                            ActivityCompat.requestPermissions(
                                this,
                                CameraPermissions.REQUIRED_PERMISSIONS,
                                1
                            )
                        }
                    ).show(this)
                }
            } else {
                checkLicense()
            }
        }
    }

    companion object {

        /**
         * The settings screen reports nothing about grants, so the result is ignored and the
         * permission is read again. If it is still denied, the activity closes after OK.
         */
        private fun handlePermissionResult(activity: FaceCameraActivity, result: ActivityResult) {
            val permissions = CameraPermissions.REQUIRED_PERMISSIONS
            if (ContextCompat.checkSelfPermission(
                    activity,
                    permissions[0]
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                AlertDialogHelper(
                    "No permissions found",
                    activity.getString(R.string.request_permission),
                    DialogButton("OK") {
                        activity.finish()
                    },
                    null
                ).show(activity)
            } else {
                activity.checkLicense()
            }
        }

        private fun showCameraFragment(activity: FaceCameraActivity) {
            // When the activity is recreated, the fragment manager already restores the fragment,
            // so replacing it again is skipped.
            if (activity.savedInstanceState == null) {
                activity.supportFragmentManager.beginTransaction()
                    .replace(R.id.flCameraActivity, FaceCameraFragment())
                    .commit()
            }
        }

        private fun hideProgressBar(activity: FaceCameraActivity) {
            activity.progressBar.visibility = View.GONE
        }

        /**
         * Runs on the thread started by checkLicense, so any UI change is posted with
         * runOnUiThread. Only status 200 or 201 counts as success.
         */
        private fun activateLicense(licenseKey: String, activity: FaceCameraActivity) {
            try {
                val result = LicenseUtils.activateLicense(activity, licenseKey)
                if (result != null) {
                    if (result.status == 200 || result.status == 201) {
                        val jsonObject = JSONObject(result.response!!)
                        // Only a "time-limited" license keeps its validity_period. For other types
                        // null is stored, and SharedPreferences treats a null string as a removal,
                        // so checkLicense later reads no period and treats the license as
                        // unlimited.
                        val validityPeriod = if (jsonObject.getString("license_type") == "time-limited") {
                            jsonObject.getString("validity_period")
                        } else {
                            null
                        }
                        // Save the key in SharedPreferences
                        activity.editor.putString("licenseKey", licenseKey)
                        activity.editor.putBoolean("isActivated", true)
                        activity.editor.putString("validityPeriod", validityPeriod)
                        // commit writes synchronously, so the cached activation is saved before
                        // the camera fragment appears.
                        activity.editor.commit()
                        activity.runOnUiThread { hideProgressBar(activity) }
                        activity.runOnUiThread { showCameraFragment(activity) }
                        // Returning here skips the cleanup that both failure branches below fall
                        // through to.
                        return
                    } else {
                        Log.e("FaceSDK/FaceCameraActivity", "Error when trying to activate license. ${result.error?.message}")
                    }
                } else {
                    Log.e("FaceSDK/FaceCameraActivity", "Error when trying to active license. Internet connection error.")
                }
                // Clear the SharedPreferences if activation fails
                activity.editor.clear()
                activity.editor.commit()
                activity.finish()
            } catch (e: Exception) {
                Log.e("FaceSDK/FaceCameraActivity", "Error when trying to configure license. ${e.message}")
                // Clear the SharedPreferences if an exception occurs
                activity.editor.clear()
                activity.editor.commit()
                activity.finish()
            }
        }
    }

    /**
     * A blank configured key closes the activity at once, without a dialog. Otherwise the cached
     * activation is used only if it matches the configured key and its period holds. In any other
     * case the key is activated again.
     */
    private fun checkLicense() {
        val license = FaceState.config.licenseKey
        if (license.trim() == "") {
            Log.e("FaceSDK/FaceCameraActivity", "License key not provided.")
            finish()
        } else {
            val savedLicense = sharedPreferences.getString("licenseKey", "")
            val isActivated = sharedPreferences.getBoolean("isActivated", false)
            val validityPeriod = sharedPreferences.getString("validityPeriod", null)
            // A time-limited license stays valid up to and including its validity date
            val validityValid = if (validityPeriod != null) {
                val dateTo = try {
                    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                    // Fixing UTC makes the parsed instant independent of the device time zone.
                    format.timeZone = TimeZone.getTimeZone("UTC")
                    format.parse(validityPeriod)
                } catch (e: Exception) {
                    Log.e("FaceSDK/Utils", "getDateFromString: $e")
                    null
                }
                val dateNow = try {
                    Date()
                } catch (e: Exception) {
                    Log.e("FaceSDK/Utils", "getDateNow: $e")
                    null
                }
                val comparison = dateNow?.compareTo(dateTo!!)
                // A null comparison, which happens when the current time could not be read, counts
                // as invalid.
                comparison != null && comparison <= 0
            } else {
                // No stored period, as for a license that is not time-limited, never expires here.
                true
            }
            // Changing the configured key makes savedLicense differ, which forces a new activation
            // even if isActivated is true.
            if (isActivated && savedLicense == license && validityValid) {
                runOnUiThread { hideProgressBar(this) }
                runOnUiThread { showCameraFragment(this) }
            } else {
                // activateLicense runs on its own thread instead of the main thread, and its UI
                // steps are posted back to it.
                val thread = Thread { activateLicense(license, this) }
                thread.start()
            }
        }
    }
}
