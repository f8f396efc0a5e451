package br.com.dalterio.facesdk

import android.annotation.SuppressLint
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.media.ImageReader
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class CameraSetupCoroutine(private val cameraFragment: FaceCameraFragment) {

    @SuppressLint("MissingPermission")
    suspend fun setUp() = with(cameraFragment) {
        // Opens the camera device connection. This function suspends the current coroutine, so
        // your pipeline can resume after the camera device is opened.
        // Suspends until CameraOpenCallback resumes it: onOpened supplies the device, and onError
        // makes setUp throw. onDisconnected finishes the activity instead of resuming.
        camera = suspendCancellableCoroutine { cont ->
            cameraManager.openCamera(cameraId, CameraOpenCallback(cont, cameraId, this), cameraHandler)
        }

        // Creates a new ImageReader using the camera characteristics
        val previewSize = ResolutionUtils.getPreviewSize(cameraId.toInt(), FaceState.config.resolutionPreset)
        // The JPEG reader is a session target but is left out of the repeating request, so it gets
        // no preview frames.
        imageReader = ImageReader.newInstance(
            previewSize.width,
            previewSize.height,
            ImageFormat.JPEG,
            FaceCameraFragment.IMAGE_BUFFER_SIZE
        )

        // Continuous capture reads frames at full preview size. Face detection uses the fixed
        // smaller PREVIEW_SIZE.
        val previewReaderSize = if (FaceState.config.continuousCapture.enabled) previewSize else FaceCameraFragment.PREVIEW_SIZE
        val onImageAvailableListener = if (FaceState.config.continuousCapture.enabled) continuousCaptureHelper else faceDetectorHelper

        previewReader = ImageReader.newInstance(
            previewReaderSize.width,
            previewReaderSize.height,
            ImageFormat.YUV_420_888,
            FaceCameraFragment.IMAGE_BUFFER_SIZE
        )

        // Frames are handled on imageReaderHandler, keeping the analysis work off cameraHandler.
        previewReader.setOnImageAvailableListener(
            onImageAvailableListener,
            imageReaderHandler
        )

        // Creates list of Surfaces where the camera will output frames
        val targets = listOf(
            surfaceView.holder.surface,
            imageReader.surface,
            previewReader.surface
        )

        // Starts a capture session using our open camera and list of Surfaces where frames will go
        session = camera.awaitSession(targets, cameraHandler)

        // Only the on-screen surface and the analysis reader receive repeating frames.
        captureRequest = camera.createCaptureRequest(
            CameraDevice.TEMPLATE_PREVIEW
        ).apply {
            addTarget(surfaceView.holder.surface)
            addTarget(previewReader.surface)
        }

        // Flash settings must be on the builder before build(), because the built request keeps
        // the values it had at that moment.
        applyFlashMode(captureRequest)

        // This will keep sending the capture request as frequently as possible until the
        // session is torn down or session.stopRepeating() is called
        session.setRepeatingRequest(captureRequest.build(), null, cameraHandler)

        btnCapture.setOnClickListener {
            onCaptureClick(it, this)
        }

        // Orientation of the sensor frames relative to the current display rotation
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        // Display rotation is an index from 0 to 3, mapped here to degrees.
        val rotationDegrees = FaceCameraFragment.DEGREES_BY_ROTATION[rotation]

        // SENSOR_ORIENTATION is a required Camera2 characteristic, so the non-null assertion
        // holds.
        val sensorOrientation = cameraManager
            .getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.SENSOR_ORIENTATION)!!

        // The front sensor is mirrored, so display rotation is added; for the back sensor it is
        // subtracted. Adding 360 keeps the result non-negative. Example: back sensor 90 with
        // display 270 gives (90 - 270 + 360) % 360 = 180.
        val cameraOrientation = if (isFrontCamera()) {
            (sensorOrientation + rotationDegrees) % 360
        } else {
            (sensorOrientation - rotationDegrees + 360) % 360
        }

        // Both helpers are set because either one may be the frame listener.
        continuousCaptureHelper.rotationDegrees = cameraOrientation
        faceDetectorHelper.rotationDegrees = cameraOrientation
    }

    companion object {
        private fun onCaptureClick(captureButton: View, fragment: FaceCameraFragment) {
            // These buttons stay disabled until the capture ends, which blocks repeat taps and
            // flash or camera changes. A delivered still closes the screen; a capture that yields
            // no image enables them again.
            captureButton.isEnabled = false
            fragment.btnFlash.isEnabled = false
            fragment.btnSwitchCamera.isEnabled = false

            fragment.lifecycleScope.launch(Dispatchers.IO) {
                fragment.takePhoto()
            }
        }

        fun enableButtons(captureButton: View, fragment: FaceCameraFragment) {
            captureButton.isEnabled = true
            fragment.btnFlash.isEnabled = true
            fragment.btnSwitchCamera.isEnabled = true
        }
    }
}
