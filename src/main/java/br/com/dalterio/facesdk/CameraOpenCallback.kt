/*
 * Turns the callback-based camera2 open into a suspending call by resuming the caller's
 * continuation. onOpened resumes it with the device, and onError resumes it with an exception.
 * onDisconnected never resumes it and finishes the hosting activity instead.
 */
package br.com.dalterio.facesdk

import android.hardware.camera2.CameraDevice
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class CameraOpenCallback(
    private val continuation: CancellableContinuation<CameraDevice>,
    private val cameraId: String,
    private val fragment: FaceCameraFragment
) : CameraDevice.StateCallback() {

    override fun onOpened(device: CameraDevice) = continuation.resume(device)

    override fun onDisconnected(device: CameraDevice) {
        Log.w(FaceCameraFragment.TAG, "Camera $cameraId has been disconnected")
        fragment.requireActivity().finish()
    }

    override fun onError(device: CameraDevice, error: Int) {
        val msg = when (error) {
            CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "Fatal (device)"
            CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "Device policy"
            CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "Camera in use"
            CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "Fatal (service)"
            CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
        Log.e(FaceCameraFragment.TAG, exc.message, exc)
        // The isActive check skips a continuation that was already resumed by onOpened or was
        // cancelled, because resuming a completed continuation a second time throws.
        if (continuation.isActive) continuation.resumeWithException(exc)
    }
}
