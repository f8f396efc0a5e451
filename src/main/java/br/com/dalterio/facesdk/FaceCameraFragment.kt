/*
 * Runs a Camera2 face-capture screen: it picks the front or back camera from FaceState.config,
 * sizes the preview once the SurfaceView's surface exists, and hands camera opening to
 * CameraSetupCoroutine on the main dispatcher. A FaceDetectionProcessor reports each detection
 * result through changeFeedbackMessage, which recolours the mask and shows or enables the capture
 * button, and asks for a shot through onShouldCapture, which clicks the capture button. takePhoto
 * sends a still request, pairs the returned JPEG with its capture result by sensor timestamp,
 * rotates and mirrors it, delivers the bitmap to FaceState.callback and finishes the activity.
 * Camera callbacks run on cameraThread and still images arrive on imageReaderThread, while view
 * changes are pushed back to the UI thread. onResume and onPause release and rebuild the detector,
 * and onStop closes the camera.
 */
package br.com.dalterio.facesdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import br.com.dalterio.facesdk.config.FaceButtonOptions
import br.com.dalterio.facesdk.config.FaceTextOptions
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat
import br.com.dalterio.facesdk.ui.view.CustomButtonView
import br.com.dalterio.facesdk.ui.view.MaskFormatView
import br.com.dalterio.facesdk.utils.AutoFitSurfaceView
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.face.FaceDetection
import java.io.ByteArrayOutputStream
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FaceCameraFragment : Fragment() {

    /**
     * Callback shape for detection feedback: a message to show plus the DetectionResult that picks
     * the mask colour and capture button state; changeFeedbackMessage has this signature.
     */
    fun interface FeedbackMessageReference {
        operator fun invoke(message: String, result: DetectionResult)
    }

    /**
     * Callback shape with no arguments for a capture request; onShouldCapture has this signature.
     */
    fun interface ShouldCaptureReference {
        operator fun invoke()
    }

    /**
     * Resolved on first use through the application context; requireContext throws if that first
     * use comes before the fragment is attached, and the earliest read is in onViewCreated.
     */
    val cameraManager: CameraManager by lazy {
        val context = requireContext().applicationContext
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Started when the fragment is constructed and quit in onDestroy; its looper backs
     * cameraHandler, which receives session, capture and repeating-request callbacks, so those
     * callbacks never run on the UI thread.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    val cameraHandler = Handler(cameraThread.looper)

    /**
     * Assigned in onViewCreated; surfaceCreated reads its display to measure the screen and sets
     * its aspect ratio to the chosen preview size.
     */
    lateinit var surfaceView: AutoFitSurfaceView
    /**
     * White overlay that startFlashAnimation tints while a still is being taken.
     */
    private lateinit var flashingScreenAnimationView: View

    /**
     * Wraps createCaptureSession as a suspend call: the coroutine resumes with the session once it
     * is configured, or with a RuntimeException, after logging it, if configuration fails; the
     * callbacks run on the given handler.
     */
    suspend fun CameraDevice.awaitSession(targets: List<Surface>, handler: Handler): CameraCaptureSession =
        suspendCoroutine { continuation ->
            createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) = continuation.resume(session)
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    val exc = RuntimeException("Camera $id session configuration failed")
                    Log.e(TAG, exc.message, exc)
                    continuation.resumeWithException(exc)
                }
            }, handler)
        }

    /**
     * Reads the shared config on every call, so once switchCamera flips lensDirection every later
     * check sees the new lens.
     */
    fun isFrontCamera() = FaceState.config.lensDirection == FaceCameraLensDirection.FRONT

    /**
     * Undoes showLoading: in manual mode with the capture button enabled it shows the button
     * again, except under continuous capture, where it stays hidden; the loading text is hidden
     * and isCapturing is cleared so feedback messages are accepted again.
     */
    private fun onCaptureFinished() {
        if (!FaceState.config.faceDetection.autoCapture) {
            if (FaceState.config.captureButton.enabled) {
                btnCapture.visibility = if (FaceState.config.continuousCapture.enabled) View.GONE else View.VISIBLE
            }

        }
        tvLoading.visibility = View.GONE
        isCapturing = false
    }

    /**
     * Marks the capture as running before anything else so changeFeedbackMessage starts ignoring
     * detector updates; the button is hidden only in manual mode, because auto-capture already
     * keeps it hidden.
     */
    private fun showLoading() {
        isCapturing = true

        if (!FaceState.config.faceDetection.autoCapture) {
            btnCapture.visibility = View.GONE
        }

        if (FaceState.config.loadingText.enabled) {
            tvLoading.visibility = View.VISIBLE
        }
    }

    /**
     * Called by the detector for each feedback update, and returns at once while a capture runs so
     * the loading state is not overwritten. OK gives frameEnabledColor and an enabled button in
     * manual mode, or starts the progress animation in auto-capture; NOT_OK gives frameErrorColor
     * and a disabled button; every other result restores frameColor.
     */
    private fun changeFeedbackMessage(message: String, result: DetectionResult) {
        if (isCapturing) return
        tvFeedbackMessage.text = message
        if (FaceState.config.feedbackText.enabled) {
            tvFeedbackMessage.visibility = View.VISIBLE
        }

        val mask = FaceState.config.mask

        when (result) {
            // With detection off there is nothing to wait for, so the button is offered and
            // enabled with the plain frame colour.
            DetectionResult.FACE_DETECTION_DISABLED -> {
                if (FaceState.config.captureButton.enabled) {
                    btnCapture.visibility = View.VISIBLE
                }
                maskFormatView.stopProgressAnimation()
                maskFormatView.setFrameColor(mask.frameColor)
                btnCapture.setEnableButton(true)
            }

            DetectionResult.OK -> {
                // In auto-capture the button stays hidden and the progress animation runs over the
                // plain frame; applyConfigToViews sets its animator colour to frameEnabledColor
                // and its duration to timeToCapture.
                if (FaceState.config.faceDetection.autoCapture) {
                    btnCapture.visibility = View.GONE
                    maskFormatView.setFrameColor(mask.frameColor)
                    maskFormatView.startProgressAnimation()
                } else {
                    if (FaceState.config.captureButton.enabled) {
                        btnCapture.visibility = View.VISIBLE
                    }
                    maskFormatView.stopProgressAnimation()
                    maskFormatView.setFrameColor(mask.frameEnabledColor)
                    btnCapture.setEnableButton(true)
                }
            }

            DetectionResult.NOT_OK -> {
                // Auto-capture stops the progress animation as soon as a result is not OK and
                // marks the frame with the error colour.
                if (FaceState.config.faceDetection.autoCapture) {
                    btnCapture.visibility = View.GONE
                    maskFormatView.stopProgressAnimation()
                    maskFormatView.setFrameColor(mask.frameErrorColor)
                } else {
                    if (FaceState.config.captureButton.enabled) {
                        btnCapture.visibility = View.VISIBLE
                    }
                    maskFormatView.stopProgressAnimation()
                    maskFormatView.setFrameColor(mask.frameErrorColor)
                    // Manual mode keeps the button visible but passes false to setEnableButton, as
                    // it does for every result except OK and FACE_DETECTION_DISABLED.
                    btnCapture.setEnableButton(false)
                }
            }

            else -> {
                // Covers every other DetectionResult, NO_FACE_DETECTED among them, with the plain
                // frame colour and no animation.
                if (FaceState.config.faceDetection.autoCapture) {
                    btnCapture.visibility = View.GONE
                    maskFormatView.stopProgressAnimation()
                    maskFormatView.setFrameColor(mask.frameColor)
                } else {
                    if (FaceState.config.captureButton.enabled) {
                        btnCapture.visibility = View.VISIBLE
                    }
                    maskFormatView.stopProgressAnimation()
                    maskFormatView.setFrameColor(mask.frameColor)
                    btnCapture.setEnableButton(false)
                }
            }
        }
    }


    //region SurfaceHolder Listeners
    private val surfaceHolderCallback = object : SurfaceHolder.Callback {
        // Runs once the preview surface exists, because only then does surfaceView have a display
        // to measure; it chooses a preview size, fits the view to it and posts the camera setup.
        override fun surfaceCreated(holder: SurfaceHolder) {

            val surfaceDisplay = surfaceView.display

            // Compute proper preview size
            val screenSize = Point().also { surfaceDisplay.getRealSize(it) }.let { SmartSize(it.x, it.y) }
            // The screen is the cap only when it is smaller than the default on both the long and
            // the short side; if either side reaches the default, the default is the cap.
            val defaultSize = Defaults.defaultPreviewSize
            val maxSize = if (screenSize.longSide < defaultSize.longSide && screenSize.shortSide < defaultSize.shortSide) {
                screenSize
            } else {
                defaultSize
            }

            StreamConfigurationMap.isOutputSupportedFor(SurfaceHolder::class.java)
            // Output sizes for SurfaceHolder are sorted with AreaComparator, reversed, and the
            // first that fits inside the cap on both sides is taken; if none fits, first throws
            // NoSuchElementException and the camera setup is never posted.
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                .getOutputSizes(SurfaceHolder::class.java)
                .sortedWith(AreaComparator())
                .map { size -> SmartSize(size.width, size.height) }
                .reversed()
                .first { size ->
                    size.longSide <= maxSize.longSide && size.shortSide <= maxSize.shortSide
                }.also { previewSize ->
                    val outputSize = previewSize.size
                    Log.d(TAG, "View finder size: ${surfaceView.width} x ${surfaceView.height}")
                    Log.d(TAG, "Selected preview size: ${outputSize}")

                    // Passes the chosen stream's width and height so the view's aspect ratio
                    // follows the selected preview size.
                    surfaceView.setAspectRatio(outputSize.width, outputSize.height)

                    // Posting defers the setup until this callback has returned and the view's
                    // queued work runs on the UI thread.
                    requireView().post {
                        launchCameraSetup()
                    }
                }
        }
        // Size changes and surface destruction get no handling here; onStop closes the camera.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) {}
    }
    //endregion

    //region Button Handlers
    private fun onSwitchCameraClick(view: View?) {

        // switchCamera may return without changing anything before the first camera opens, but the
        // views and brightness are refreshed either way; brightness goes to full when a front
        // camera without an active flash is now selected.
        switchCamera()
        applyConfigToViews()
        updateScreenBrightness(false)
    }
    private fun onBackClick(view: View?) {
        // Ends the host activity without delivering any image.
        activity?.finish()
    }

    /**
     * Flips the shared flag first, so applyFlashMode, applyConfigToViews and
     * updateScreenBrightness all read the new value.
     */
    private fun onFlashClick(view: View?) {
        FaceState.config.flashEnabled = !FaceState.config.flashEnabled

        // The repeating request is rebuilt so the flash change applies to the preview at once.
        // Before a session is open, or while a switch reopens the camera, there is no request to
        // rebuild: the setup applies the flash setting when it starts the preview.
        try {
            applyFlashMode(captureRequest)
            session.setRepeatingRequest(captureRequest.build(), null, cameraHandler)
        } catch (error: Exception) {
            Log.e(TAG, "Error updating the flash mode", error)
        }

        applyConfigToViews()
        // With a front camera that has no flash unit, turning the flag on keeps brightness at 1.0,
        // because flashScreenEnabled also needs FLASH_INFO_AVAILABLE.
        updateScreenBrightness(false)
    }

    /**
     * Called by the detector when auto-capture should shoot: detection is released first so no
     * further frames are analysed, then the capture button's click listener runs as if tapped.
     */
    private fun onShouldCapture() {
        faceDetectorHelper.release()
        btnCapture.performClick()
    }
    //endregion

    //region Fragment Elements
    private lateinit var maskFormatView: MaskFormatView
    private lateinit var tvScreenTitle: TextView
    private lateinit var tvHelpText: TextView
    private lateinit var tvLoading: TextView
    private lateinit var tvFeedbackMessage: TextView
    private lateinit var btnBack: CustomButtonView
    lateinit var btnFlash: CustomButtonView
    lateinit var btnSwitchCamera: CustomButtonView
    /**
     * Its visibility is set by showLoading, onCaptureFinished, changeFeedbackMessage and
     * applyConfigToViews, depending on capture mode.
     */
    lateinit var btnCapture: CustomButtonView

    /**
     * True from showLoading until onCaptureFinished; while it is set, changeFeedbackMessage
     * ignores detector updates.
     */
    private var isCapturing = false
    //endregion

    //region Camera Variables
    lateinit var cameraId: String
    /**
     * Characteristics of cameraId, replaced together with it on a camera switch; flash
     * availability and the preview output sizes are read from here.
     */
    private lateinit var characteristics: CameraCharacteristics
    /**
     * Builder for the preview's repeating request; onFlashClick rebuilds the repeating request
     * from it and triggerPrecapture sends it once with the precapture trigger set.
     */
    lateinit var captureRequest: CaptureRequest.Builder
    /**
     * Target of still captures; takePhoto drains it and then listens for its images on
     * imageReaderHandler.
     */
    lateinit var imageReader: ImageReader
    lateinit var camera: CameraDevice
    /**
     * Session used for the repeating preview and for stills; reading it before assignment throws
     * UninitializedPropertyAccessException, which onFlashClick catches.
     */
    lateinit var session: CameraCaptureSession
    //endregion

    //region Face Detection
    lateinit var previewReader: ImageReader
    lateinit var continuousCaptureHelper: ImageCaptureListener
    /**
     * Created in onViewCreated; released and rebuilt with a fresh FaceDetection client and
     * executor in onResume, on a camera switch and when a capture yields no bitmap.
     */
    lateinit var faceDetectorHelper: FaceDetectionProcessor
    //endregion

    private fun updateScreenBrightness(useDefaultBrightness: Boolean) {

        // Without a host activity there is no window to change, so nothing happens.
        val window = activity?.window ?: return
        val layoutParams = window.attributes

        val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
        val flashScreenEnabled = FaceState.config.flashEnabled && flashAvailable

        // Full brightness lights the face only for a front camera without an active flash; the
        // default flag passed by onDestroy, a back camera or an enabled flash unit each hand
        // brightness back to the system. Example: front camera, flashEnabled true, no flash unit
        // gives 1.0.
        val brightness = if (useDefaultBrightness || !isFrontCamera() || flashScreenEnabled) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            1.0f
        }

        layoutParams.screenBrightness = brightness
        // The edited params take effect only once they are assigned back to the window.
        window.attributes = layoutParams
    }

    /**
     * Sets exposure and flash fields on whichever builder is passed, preview or still; when the
     * camera has no flash unit the builder is left as it is.
     */
    fun applyFlashMode(builder: CaptureRequest.Builder) {

        val flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false

        if (flashAvailable) {
            if (FaceState.config.flashEnabled) {

                // Continuous capture keeps the torch on so every frame of the stream is lit, under
                // normal auto exposure.
                if (FaceState.config.continuousCapture.enabled) {
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
                } else {
                    // A single still lets auto exposure fire the flash; under
                    // CONTROL_AE_MODE_ON_ALWAYS_FLASH the camera controls the flash unit, so
                    // FLASH_MODE is set to off.
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH)
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
                }

            } else {
                // Flash disabled: plain auto exposure and no torch, which also turns off a torch
                // left on by an earlier continuous-capture request.
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
        }
    }

    /**
     * Applies font, colour, size and text from options; applyVisibility false leaves visibility to
     * other code. Any failure, such as a missing font resource, is logged, and the view keeps
     * whatever was set before the failure.
     */
    private fun configureText(view: TextView, options: FaceTextOptions, applyVisibility: Boolean) {
        try {
            if (applyVisibility) {
                view.visibility = if (options.enabled) View.VISIBLE else View.GONE
            }

            val font = ResourcesCompat.getFont(requireContext(), FaceState.config.fontFamily)

            view.typeface = font
            view.setTextColor(options.textColor)
            view.textSize = options.textSize.toFloat()
            view.text = options.content
        } catch (exception: Exception) {
            Log.e(TAG, "Error when trying to set text properties. $exception")
        }
    }

    /**
     * Same pattern for a CustomButtonView: label and icon toggles, text, icon resource and
     * colours, with sizes converted from dp to pixels by DeviceUtils.dpToPx. The icon loaded from
     * iconFile is wrapped, given explicit bounds from iconSize, and set back as the drawable at
     * the end.
     */
    private fun configureButton(view: CustomButtonView, options: FaceButtonOptions, applyVisibility: Boolean) {
        try {
            if (applyVisibility) {
                view.visibility = if (options.enabled) View.VISIBLE else View.GONE
            }

            view.setTextVisibility(options.labelOptions.enabled)
            view.setIconVisibility(options.iconOptions.enabled)
            view.setText(options.labelOptions.content)
            view.setTextColor(options.labelOptions.textColor)
            view.setImageResource(options.iconOptions.iconFile)

            val iconWidth = DeviceUtils.dpToPx(requireContext(), options.iconOptions.iconSize.width.toFloat())
            val iconHeight = DeviceUtils.dpToPx(requireContext(), options.iconOptions.iconSize.height.toFloat())
            // Wraps the drawable that setImageResource has just loaded, so this line must stay
            // after that call.
            val iconDrawable: Drawable = DrawableWrapper(view.ivIcon.drawable)
            iconDrawable.setBounds(0, 0, iconWidth, iconHeight)

            val buttonWidth = DeviceUtils.dpToPx(requireContext(), options.buttonSize.width.toFloat())
            val buttonHeight = DeviceUtils.dpToPx(requireContext(), options.buttonSize.height.toFloat())
            view.setSize(Size(buttonWidth, buttonHeight))


            view.setIconColor(options.iconOptions.iconColor)
            view.setBgColor(options.backgroundColor)
            view.setPadding(DeviceUtils.dpToPx(requireContext(), options.buttonPadding.toFloat()))
            // Done last so the bounded icon replaces the one loaded from iconFile.
            view.setImageDrawable(iconDrawable)

        } catch (exception: Exception) {
            Log.e(TAG, "Error when trying to set button properties. $exception")
        }
    }

    /**
     * Pushes the whole FaceState.config onto the views; it runs at view creation and again after
     * each flash or camera toggle, so every step has to be safe to repeat.
     */
    private fun applyConfigToViews() {
        configureText(tvScreenTitle, FaceState.config.titleText, true)
        configureText(tvHelpText, FaceState.config.helpText, true)
        // showLoading and onCaptureFinished own the loading text's visibility, so only its style
        // is applied here.
        configureText(tvLoading, FaceState.config.loadingText, false)

        val feedbackText = FaceState.config.feedbackText
        // Feedback text is styled here but given no content, because changeFeedbackMessage writes
        // the message.
        try {
            tvFeedbackMessage.visibility = if (feedbackText.enabled) View.VISIBLE else View.GONE

            val font = ResourcesCompat.getFont(requireContext(), FaceState.config.fontFamily)
            tvFeedbackMessage.typeface = font
            tvFeedbackMessage.setTextColor(feedbackText.textColor)
            tvFeedbackMessage.textSize = feedbackText.textSize.toFloat()
        } catch (exception: Exception) {
            Log.e(TAG, "Error when trying to set text properties. $exception")
        }

        // With continuous capture and detection both off, the fixed faceDetectionDisabledMessage
        // is shown in place of detector feedback.
        if (!FaceState.config.continuousCapture.enabled) {
            if (!FaceState.config.faceDetection.enabled) {
                tvFeedbackMessage.text = FaceState.config.feedbackText.messages.faceDetectionDisabledMessage
                if (FaceState.config.feedbackText.enabled) {
                    tvFeedbackMessage.visibility = View.VISIBLE
                }
            }
        }

        configureButton(btnBack, FaceState.config.backButton, true)

        val flashButton = FaceState.config.flashButton
        try {
            btnFlash.visibility = if (flashButton.enabled) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // The flash button shows the on or off label and icon for the current flashEnabled
            // value, which is why onFlashClick calls this method after flipping the flag.
            val labelOptions = if (FaceState.config.flashEnabled) {
                flashButton.flashOnLabelOptions
            } else {
                flashButton.flashOffLabelOptions
            }

            val iconOptions = if (FaceState.config.flashEnabled) {
                flashButton.flashOnIconOptions
            } else {
                flashButton.flashOffIconOptions
            }

            btnFlash.setTextVisibility(labelOptions.enabled)
            btnFlash.setIconVisibility(iconOptions.enabled)

            btnFlash.setText(labelOptions.content)
            btnFlash.setTextColor(labelOptions.textColor)
            btnFlash.setImageResource(iconOptions.iconFile)

            val iconWidth = DeviceUtils.dpToPx(requireContext(), iconOptions.iconSize.width.toFloat())
            val iconHeight = DeviceUtils.dpToPx(requireContext(), iconOptions.iconSize.height.toFloat())
            val iconDrawable: Drawable = DrawableWrapper(btnFlash.ivIcon.drawable)
            iconDrawable.setBounds(0, 0, iconWidth, iconHeight)

            val buttonWidth = DeviceUtils.dpToPx(requireContext(), flashButton.buttonSize.width.toFloat())
            val buttonHeight = DeviceUtils.dpToPx(requireContext(), flashButton.buttonSize.height.toFloat())
            btnFlash.setSize(Size(buttonWidth, buttonHeight))

            btnFlash.setIconColor(iconOptions.iconColor)
            btnFlash.setBgColor(flashButton.backgroundColor)
            btnFlash.setPadding(DeviceUtils.dpToPx(requireContext(), flashButton.buttonPadding.toFloat()))
            btnFlash.setImageDrawable(iconDrawable)

        } catch (exception: Exception) {
            Log.e(TAG, "Error when trying to set button properties. $exception")
        }

        configureButton(btnSwitchCamera, FaceState.config.switchCameraButton, true)
        // Visibility is not applied here; it depends on the detection and capture state and is set
        // below and in changeFeedbackMessage.
        configureButton(btnCapture, FaceState.config.captureButton, false)

        // Set Capture Button visibility
        if (!FaceState.config.continuousCapture.enabled && !FaceState.config.faceDetection.enabled) {
            // With neither continuous capture nor detection, the button is shown at once when
            // enabled; in the other modes it stays as changeFeedbackMessage or onCaptureFinished
            // left it.
            if (FaceState.config.captureButton.enabled) {
                btnCapture.visibility = View.VISIBLE
            }
        }

        // Setup Mask View
        val mask = FaceState.config.mask
        // The mask is configured even when hidden; it starts in frameColor, and its progress
        // animation runs in frameEnabledColor for timeToCapture.
        maskFormatView.visibility = if (mask.enabled) View.VISIBLE else View.GONE

        maskFormatView.setMaskFormat(mask.type)
        maskFormatView.setFrameColor(mask.frameColor)
        maskFormatView.setFrameAnimatorColor(mask.frameEnabledColor)
        maskFormatView.setBgColor(mask.backgroundColor)
        maskFormatView.setAnimationDuration(FaceState.config.faceDetection.timeToCapture)
    }

    private fun switchCamera() {
        // Until the first camera has opened there is nothing to switch from, so the tap is ignored.
        if (!::camera.isInitialized) return

        // The flag is flipped before isFrontCamera is read again, so cameraLensCondition names the
        // new lens. Example: FRONT becomes BACK, and the search looks for LENS_FACING_BACK.
        FaceState.config.lensDirection = if (isFrontCamera()) FaceCameraLensDirection.BACK else FaceCameraLensDirection.FRONT
        val cameraLensCondition = if (isFrontCamera()) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }

        // Takes the first camera id with that facing; a device without one falls back to the first
        // id of any facing, while lensDirection keeps the requested value.
        val foundCameraId = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == cameraLensCondition
        }

        cameraId = foundCameraId ?: cameraManager.cameraIdList.first()
        characteristics = cameraManager.getCameraCharacteristics(cameraId)

        // Re-open the camera
        camera.close()
        // shouldCapture is set false here, so the branch inside run below always executes during a
        // switch.
        faceDetectorHelper.shouldCapture = false
        // The old detector is released and a new client is built from the same options, with a
        // fresh main-thread executor, so detection restarts from its stored configuration.
        faceDetectorHelper.release()
        faceDetectorHelper.faceDetector = FaceDetection.getClient(faceDetectorHelper.detectorOptions)

        // Resumes detection.
        faceDetectorHelper.run {
            executor = ShutdownAwareExecutor(TaskExecutors.MAIN_THREAD)
            processing = false
            started = false
            feedbackTimer.start()
            stopAutoCapture()
            if (!shouldCapture) {
                faceCenteredTimer.cancel()
                autoCaptureStarted = false
                shouldCapture = false
            }
        }

        // Feedback and the capture button are hidden until setup finishes; initializeCamera ends
        // with onCaptureFinished, which may show the button again in manual mode.
        tvFeedbackMessage.visibility = View.GONE
        btnCapture.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.Main) {
            initializeCamera()
        }
    }

    /**
     * Suspends through CameraSetupCoroutine's setUp and then resets the capture UI, so
     * onCaptureFinished runs only if setUp returns without throwing.
     */
    private suspend fun initializeCamera() {
        CameraSetupCoroutine(this).setUp()

        onCaptureFinished()
    }

    /**
     * Main dispatcher because initializeCamera ends by changing views in onCaptureFinished;
     * lifecycleScope cancels the coroutine when the fragment is destroyed.
     */
    private fun launchCameraSetup() {
        lifecycleScope.launch(Dispatchers.Main) {
            initializeCamera()
        }
    }

    /**
     * Runs on imageReaderHandler for each new still. add throws IllegalStateException when the
     * queue already holds IMAGE_BUFFER_SIZE images, so onCaptureCompleted has to keep taking from
     * it.
     */
    private fun onImageAvailable(queue: ArrayBlockingQueue<Image>, reader: ImageReader) {
        val image = reader.acquireNextImage()
        Log.d(TAG, "Image available in queue: ${image.timestamp}")
        queue.add(image)
    }

    /**
     * Sets the precapture trigger on the preview builder field, not on the still request, and
     * sends it once so auto exposure runs its precapture metering before the still. Only
     * CameraAccessException is caught here; other exceptions reach takePhoto's handler.
     */
    private fun triggerPrecapture() {
        try {
            captureRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            session.capture(captureRequest.build(), null, cameraHandler)
        } catch (ex: CameraAccessException) {
            Log.e(TAG, ex.toString())
        }
    }

    /**
     * Takes one still and then ends the screen. The loading UI is posted to the UI thread, the
     * reader is emptied, and a fresh queue and listener collect new images. The capture callback
     * on cameraHandler then pairs the result with its image. Any exception thrown on this calling
     * thread is logged and finishes the activity.
     */
    fun takePhoto() {
        try {
            activity?.runOnUiThread {
                showLoading()
            }

            // Drop any images left in the reader
            do {
                // acquireNextImage returns null once the reader is empty; the do-while condition
                // can read image because Kotlin lets it see variables declared in the loop body.
                val image = imageReader.acquireNextImage()
                image?.close()
            } while (image != null)

            // Created fresh on each call, so images from an earlier capture never reach this
            // callback.
            val imageQueue = ArrayBlockingQueue<Image>(IMAGE_BUFFER_SIZE)
            imageReader.setOnImageAvailableListener({ onImageAvailable(imageQueue, it) }, imageReaderHandler)

            // This still request targets only imageReader and shadows the captureRequest field
            // inside this method, so the flash settings below leave the preview builder untouched.
            val captureRequest = session.device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                .apply { addTarget(imageReader.surface) }

            triggerPrecapture()

            // Update the flash
            applyFlashMode(captureRequest)

            // Both callbacks run on cameraHandler; onCaptureCompleted can block in take without
            // stopping image delivery, because images arrive on imageReaderHandler.
            session.capture(captureRequest.build(), object : CameraCaptureSession.CaptureCallback() {

                override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
                    super.onCaptureStarted(session, request, timestamp, frameNumber)
                    // Posted to the view because this callback runs on the camera thread and the
                    // overlay is a view.
                    surfaceView.post(startFlashAnimation)
                }

                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    super.onCaptureCompleted(session, request, result)
                    val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                    Log.d(TAG, "Capture result received: $resultTimestamp")

                    // take blocks until an image arrives; images whose timestamp differs from the
                    // result's SENSOR_TIMESTAMP are closed and skipped, so the image kept is the
                    // one this request produced.
                    var image = imageQueue.take()
                    while (!(resultTimestamp != null && image.timestamp == resultTimestamp)) {
                        Log.d(TAG, "Don't matching image dequeued: ${image.timestamp}")
                        image.close()
                        image = imageQueue.take()
                    }

                    Log.d(TAG, "Matching image dequeued: ${image.timestamp}")

                    // Remove the pending images and close them.
                    imageReader.setOnImageAvailableListener(null, null)
                    // The listener is removed before draining so no new image is added after the
                    // queue is emptied.
                    while (imageQueue.size > 0) {
                        imageQueue.take().close()
                    }

                    // Copy the JPEG bytes out of the image
                    val buffer = image.planes[0].buffer
                    // JPEG output has a single plane; remaining gives the byte count to copy
                    // before the image is closed and its buffer becomes invalid.
                    val remaining = buffer.remaining()
                    val bytes = ByteArray(remaining)
                    buffer.get(bytes)
                    image.close()

                    // Rotation of the output relative to the device orientation
                    val hostActivity = requireActivity()
                    val frontCamera = isFrontCamera()
                    @Suppress("DEPRECATION")
                    val displayRotation = hostActivity.windowManager.defaultDisplay.rotation
                    // Converts the Surface rotation constant to degrees through
                    // DEGREES_BY_ROTATION.
                    val deviceRotation = DEGREES_BY_ROTATION.get(displayRotation)
                    val sensorOrientation = cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.SENSOR_ORIENTATION)!!
                    // Front sensors add the device rotation and back sensors subtract it, with 360
                    // added so the value stays non-negative before the modulo. Example: front
                    // camera, sensor 270, ROTATION_90 gives (270 + 90) % 360 = 0; back camera,
                    // sensor 90, ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
                    val orientation = (if (frontCamera) {
                        sensorOrientation + deviceRotation
                    } else {
                        sensorOrientation - deviceRotation + 360
                    }) % 360

                    // For PNG output the decoded bitmap is compressed losslessly at quality 100
                    // and decoded again; for any other format the JPEG decode is used as is.
                    var bmp = BitmapFactory.decodeByteArray(bytes, 0, remaining)
                    if (FaceState.config.imageFormat == FaceImageFormat.PNG) {
                        val stream = ByteArrayOutputStream()
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        val byteArray = stream.toByteArray()
                        bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                        stream.close()
                    }

                    // Rotate, and mirror frames from the front camera
                    val matrix = Matrix()
                    // Rotation comes first and the mirror second, so a front-camera image is
                    // flipped left to right in the orientation of the final picture.
                    matrix.postRotate(orientation.toFloat())
                    matrix.postScale(if (isFrontCamera()) -1F else 1F, 1F)

                    // createBitmap can hand back the source object when nothing changes, so the
                    // source is recycled only when a new bitmap was made.
                    val rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
                    if (rotatedBitmap != bmp) {
                        bmp.recycle()
                    }

                    // This branch returns the screen to a capture-ready state: buttons re-enabled,
                    // loading cleared, feedback reset and detection rebuilt as in onResume, with
                    // the activity left open.
                    if (rotatedBitmap == null) {
                        activity?.runOnUiThread {
                            CameraSetupCoroutine.enableButtons(btnCapture, this@FaceCameraFragment)
                            onCaptureFinished()
                            changeFeedbackMessage("", DetectionResult.NO_FACE_DETECTED)
                        }

                        faceDetectorHelper.release()
                        faceDetectorHelper.faceDetector = FaceDetection.getClient(faceDetectorHelper.detectorOptions)

                        // Resumes detection.
                        faceDetectorHelper.run {
                            executor = ShutdownAwareExecutor(TaskExecutors.MAIN_THREAD)
                            processing = false
                            started = false
                            feedbackTimer.start()
                            stopAutoCapture()
                        }
                        return
                    }

                    // The bitmap goes to FaceState.callback on the UI thread; finish is called
                    // from this camera callback right after that work is posted.
                    activity?.runOnUiThread {
                        FaceState.callback.receiveFrames(rotatedBitmap)
                        onCaptureFinished()
                    }

                    activity?.finish()
                }
            }, cameraHandler)
        } catch (exception: Exception) {
            // Any failure while starting the capture, such as an unassigned session or reader,
            // ends the activity without receiveFrames being called.
            Log.e(TAG, "takePhoto: ${exception.message}")
            activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_face_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Look for the camera here
        cameraId = cameraManager.cameraIdList.firstOrNull {
            // Picks the first camera whose facing matches lensDirection, falling back to the first
            // id of any facing; first throws if the device reports no cameras.
            val cameraLensCondition = if (isFrontCamera()) {
                CameraCharacteristics.LENS_FACING_FRONT
            } else {
                CameraCharacteristics.LENS_FACING_BACK
            }

            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == cameraLensCondition
        } ?: cameraManager.cameraIdList.first()

        // Initialize the camera characteristics
        characteristics = cameraManager.getCameraCharacteristics(cameraId)

        surfaceView = view.findViewById(R.id.surfaceView)
        flashingScreenAnimationView = view.findViewById(R.id.flashingScreenAnimationView)

        //region Fragment Elements
        maskFormatView = view.findViewById(R.id.maskFormatView)
        tvScreenTitle = view.findViewById(R.id.tvScreenTitle)
        tvHelpText = view.findViewById(R.id.tvHelpText)
        tvLoading = view.findViewById(R.id.tvLoading)
        tvFeedbackMessage = view.findViewById(R.id.tvFeedbackMessage)
        btnBack = view.findViewById(R.id.btnBack)
        btnSwitchCamera = view.findViewById(R.id.btnSwitchCamera)
        btnFlash = view.findViewById(R.id.btnFlash)
        btnCapture = view.findViewById(R.id.btnCapture)

        // characteristics must already be set at this point, because updateScreenBrightness reads
        // flash availability from it.
        applyConfigToViews()
        updateScreenBrightness(false)

        //endregion

        //region Face Detection
        continuousCaptureHelper = ImageCaptureListener(requireActivity())
        // The two function references match FeedbackMessageReference and ShouldCaptureReference in
        // shape: the detector reports feedback through changeFeedbackMessage and asks for a shot
        // through onShouldCapture.
        faceDetectorHelper = FaceDetectionProcessor(
            requireActivity(),
            ::changeFeedbackMessage,
            ::onShouldCapture
        )
        //endregion

        // Size the preview and start the camera once the surface exists
        surfaceView.holder.addCallback(surfaceHolderCallback)

        // Setup buttons actions
        btnSwitchCamera.setOnClickListener(this::onSwitchCameraClick)
        // The capture button gets no listener here; onShouldCapture relies on whatever listener it
        // has when it calls performClick.
        btnBack.setOnClickListener(this::onBackClick)
        btnFlash.setOnClickListener(this::onFlashClick)

    }

    /**
     * Rebuilds the detector released in onPause with a new client and main-thread executor and
     * clears its processing flags. When shouldCapture is set a capture is due, so the centred-face
     * timer and the auto-capture flags are kept.
     */
    override fun onResume() {
        super.onResume()
        faceDetectorHelper.release()
        faceDetectorHelper.faceDetector = FaceDetection.getClient(faceDetectorHelper.detectorOptions)

        // Resumes detection.
        faceDetectorHelper.run {
            executor = ShutdownAwareExecutor(TaskExecutors.MAIN_THREAD)
            processing = false
            started = false
            feedbackTimer.start()
            stopAutoCapture()
            if (!shouldCapture) {
                faceCenteredTimer.cancel()
                autoCaptureStarted = false
                shouldCapture = false
            }
        }
    }

    /**
     * Releases detection while the screen is hidden; a pending capture, marked by shouldCapture,
     * keeps its timer and flags so that onResume does not reset them.
     */
    override fun onPause() {
        super.onPause()
        faceDetectorHelper.release()
        faceDetectorHelper.run {
            if (!shouldCapture) {
                faceCenteredTimer.cancel()
                autoCaptureStarted = false
                shouldCapture = false
            }
        }
    }

    /**
     * Restores the system brightness and stops both threads; quitSafely lets messages that are
     * already due run before each looper ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateScreenBrightness(true)
        faceDetectorHelper.release()
        cameraThread.quitSafely()
        imageReaderThread.quitSafely()
    }

    //region Image Capture onImageAvailable

    private val imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
    /**
     * Handler for ImageReader callbacks, kept off cameraThread so onCaptureCompleted can block on
     * the queue while images keep arriving.
     */
    val imageReaderHandler = Handler(imageReaderThread.looper)

    //endregion

    companion object {
        const val TAG = "FaceSDK/FaceCameraFragment"
        // Capacity of the per-capture image queue in takePhoto.
        const val IMAGE_BUFFER_SIZE: Int = 3

        // Maps Surface rotation constants to degrees for the orientation sum in takePhoto.
        val DEGREES_BY_ROTATION = SparseIntArray().apply {
            append(Surface.ROTATION_0, 0)
            append(Surface.ROTATION_90, 90)
            append(Surface.ROTATION_180, 180)
            append(Surface.ROTATION_270, 270)
        }

        val PREVIEW_SIZE = Size(640, 480)
    }

    /**
     * camera may still be unassigned if the fragment stops before the camera opens; reading it
     * then throws, and the catch on Throwable logs it.
     */
    override fun onStop() {
        super.onStop()
        try {
            camera.close()
        } catch (error: Throwable) {
            Log.e(TAG, "Error closing camera", error)
        }
    }

    // Briefly whitens the screen while the still image is taken
    private val startFlashAnimation: Runnable by lazy {
        // Lazy, so one Runnable is built and reused for every capture. It tints the overlay white
        // at alpha 150 of 255 and clears it after 50 ms; takePhoto posts it to surfaceView, so it
        // runs on the UI thread.
        Runnable {
            val flashScreenColor = Color.argb(150, 255, 255, 255)
            flashingScreenAnimationView.background = ColorDrawable(flashScreenColor)

            flashingScreenAnimationView.postDelayed({
                flashingScreenAnimationView.background = null
            }, 50)
        }
    }
}
