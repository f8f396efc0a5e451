/*
 * Turns a nested map of strings, booleans, numbers and sub-maps into a FaceConfig for the face
 * capture SDK, and turns a captured Bitmap into a Base64 string. mapToFaceConfig works in two
 * phases: first it reads and casts every key it needs, then it resolves font and drawable names
 * through getResourceId and parses colour strings through hexStringToColor. When a lookup or parse
 * returns null, it keeps the value FaceConfig already holds, or uses a resource bundled with this
 * module. Both private helpers log under TAG and return null on failure instead of throwing.
 */
package com.dalterio.facesdkreactnative

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import android.util.Log
import android.util.Size
import br.com.dalterio.facesdk.config.FaceConfig
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat
import br.com.dalterio.facesdk.config.enums.FaceMaskFormat
import br.com.dalterio.facesdk.config.enums.FaceResolutionPreset
import java.io.ByteArrayOutputStream

/**
 * Log tag shared by hexStringToColor and getResourceId. It is a public top-level constant, so the
 * name TAG is visible to every file in this package.
 */
const val TAG = "FaceSdkReactNativeModule/Utils"

/**
 * Every key read below is required and must have exactly the cast type. A missing key or a value
 * of another type throws from the cast, so the caller gets either a complete FaceConfig or an
 * exception, never a partial one. Numbers must arrive as Double; a boxed Integer fails the `as
 * Double` cast. The context is used only for resource lookups. When it is null, every lookup
 * returns null and the bundled defaults are used.
 */
fun mapToFaceConfig(context: Context?, mapConfig: Map<String, Any>): FaceConfig {
  val resolutionPresetStr = mapConfig["resolutionPreset"] as String
  // The match is exact and case-sensitive, and any unmatched string falls to MAX. For example,
  // "HIGH" gives HIGH, but "high" or "MAX" both give MAX.
  val resolutionPreset =
    when (resolutionPresetStr) {
      "LOW" -> FaceResolutionPreset.LOW
      "MEDIUM" -> FaceResolutionPreset.MEDIUM
      "HIGH" -> FaceResolutionPreset.HIGH
      "VERYHIGH" -> FaceResolutionPreset.VERYHIGH
      "ULTRAHIGH" -> FaceResolutionPreset.ULTRAHIGH
      else -> FaceResolutionPreset.MAX
    }
  val lensDirectionStr = mapConfig["lensDirection"] as String
  // Only the exact string "BACK" selects the back camera; every other value, including "back",
  // gives FRONT.
  val lensDirection =
    if (lensDirectionStr == "BACK") {
      FaceCameraLensDirection.BACK
    } else {
      FaceCameraLensDirection.FRONT
    }
  val imageFormatStr = mapConfig["imageFormat"] as String
  // Only "PNG" selects PNG. Any other string gives JPEG, and this value later decides the
  // compression format in bitmapToBase64 if the caller passes it on.
  val imageFormat = if (imageFormatStr == "PNG") FaceImageFormat.PNG else FaceImageFormat.JPEG
  val licenseKey = mapConfig["licenseKey"] as String
  // The license key is passed through unchanged. This function does not validate it.
  val flashEnabled = mapConfig["flashEnabled"] as Boolean
  val fontFamily = mapConfig["fontFamily"] as String
  // Each section is a nested Map<*, *> and must be present. Its own keys are then read with the
  // same strict casts, so a missing sub-key throws just like a missing top-level key.
  val continuousCaptureConfig = mapConfig["continuousCapture"] as Map<*, *>
  val continuousCaptureEnabled = continuousCaptureConfig["enabled"] as Boolean
  // Numeric values stay Double here and are truncated toward zero when assigned below. For
  // example, 1500.9 becomes 1500L for timeToCapture, and 3.7 becomes 3 frames for maxNumberFrames.
  val timeToCaptureContinuousCapture = continuousCaptureConfig["timeToCapture"] as Double
  val maxNumberFramesContinuousCapture = continuousCaptureConfig["maxNumberFrames"] as Double
  val faceDetectionConfig = mapConfig["faceDetection"] as Map<*, *>
  val faceDetectionEnabled = faceDetectionConfig["enabled"] as Boolean
  val autoCapture = faceDetectionConfig["autoCapture"] as Boolean
  val multipleFacesEnabled = faceDetectionConfig["multipleFacesEnabled"] as Boolean
  // The face-detection section has its own timeToCapture, separate from the continuous-capture one
  // read above. Both are converted with toLong when assigned.
  val timeToCaptureFaceDetection = faceDetectionConfig["timeToCapture"] as Double
  val maxFaceDetectionTime = faceDetectionConfig["maxFaceDetectionTime"] as Double
  val maskConfig = mapConfig["mask"] as Map<*, *>
  val maskEnabled = maskConfig["enabled"] as Boolean
  val maskTypeStr = maskConfig["type"] as String
  // "SQUARE" and "ELLIPSIS" map to their formats, and every other string falls back to FACE.
  val maskType =
    when (maskTypeStr) {
      "SQUARE" -> FaceMaskFormat.SQUARE
      "ELLIPSIS" -> FaceMaskFormat.ELLIPSIS
      else -> FaceMaskFormat.FACE
    }
  // Colour strings are kept raw at this stage. They are parsed only at assignment time, so an
  // unparseable colour never throws and only falls back to the existing default.
  val maskBackgroundColor = maskConfig["backgroundColor"] as String
  val maskFrameColor = maskConfig["frameColor"] as String
  val maskFrameEnabledColor = maskConfig["frameEnabledColor"] as String
  val maskFrameErrorColor = maskConfig["frameErrorColor"] as String
  val titleTextConfig = mapConfig["titleText"] as Map<*, *>
  val titleTextEnabled = titleTextConfig["enabled"] as Boolean
  val titleTextContent = titleTextConfig["content"] as String
  val titleTextTextColor = titleTextConfig["textColor"] as String
  val titleTextTextSize = titleTextConfig["textSize"] as Double
  val helpTextConfig = mapConfig["helpText"] as Map<*, *>
  val helpTextEnabled = helpTextConfig["enabled"] as Boolean
  val helpTextContent = helpTextConfig["content"] as String
  val helpTextTextColor = helpTextConfig["textColor"] as String
  val helpTextTextSize = helpTextConfig["textSize"] as Double
  val loadingTextConfig = mapConfig["loadingText"] as Map<*, *>
  val loadingTextEnabled = loadingTextConfig["enabled"] as Boolean
  val loadingTextContent = loadingTextConfig["content"] as String
  val loadingTextTextColor = loadingTextConfig["textColor"] as String
  val loadingTextTextSize = loadingTextConfig["textSize"] as Double
  val feedbackTextConfig = mapConfig["feedbackText"] as Map<*, *>
  val feedbackTextEnabled = feedbackTextConfig["enabled"] as Boolean
  val feedbackTextTextColor = feedbackTextConfig["textColor"] as String
  val feedbackTextTextSize = feedbackTextConfig["textSize"] as Double
  // The feedback messages sit one level deeper, under feedbackText.messages. All ten message
  // strings are required, even when face detection is disabled.
  val feedbackTextMessagesConfig = feedbackTextConfig["messages"] as Map<*, *>
  val noFaceDetectedMessage = feedbackTextMessagesConfig["noFaceDetectedMessage"] as String
  val multipleFacesDetectedMessage =
    feedbackTextMessagesConfig["multipleFacesDetectedMessage"] as String
  val detectedFaceIsCenteredMessage =
    feedbackTextMessagesConfig["detectedFaceIsCenteredMessage"] as String
  val detectedFaceIsTooCloseMessage =
    feedbackTextMessagesConfig["detectedFaceIsTooCloseMessage"] as String
  val detectedFaceIsTooFarMessage =
    feedbackTextMessagesConfig["detectedFaceIsTooFarMessage"] as String
  val detectedFaceIsOnTheLeftMessage =
    feedbackTextMessagesConfig["detectedFaceIsOnTheLeftMessage"] as String
  val detectedFaceIsOnTheRightMessage =
    feedbackTextMessagesConfig["detectedFaceIsOnTheRightMessage"] as String
  val detectedFaceIsTooUpMessage =
    feedbackTextMessagesConfig["detectedFaceIsTooUpMessage"] as String
  val detectedFaceIsTooDownMessage =
    feedbackTextMessagesConfig["detectedFaceIsTooDownMessage"] as String
  val faceDetectionDisabledMessage =
    feedbackTextMessagesConfig["faceDetectionDisabledMessage"] as String
  // Every button section has the same layout: enabled, backgroundColor, buttonPadding, buttonSize,
  // and one or more icon and label option maps.
  val backButtonConfig = mapConfig["backButton"] as Map<*, *>
  val backButtonEnabled = backButtonConfig["enabled"] as Boolean
  val backButtonBackgroundColor = backButtonConfig["backgroundColor"] as String
  val backButtonButtonPadding = backButtonConfig["buttonPadding"] as Double
  val backButtonButtonSizeConfig = backButtonConfig["buttonSize"] as Map<*, *>
  // Width and height are truncated to Int before the Size is built. For example, {width: 56.9,
  // height: 56.0} becomes Size(56, 56).
  val backButtonButtonSizeWidth = (backButtonButtonSizeConfig["width"] as Double).toInt()
  val backButtonButtonSizeHeight = (backButtonButtonSizeConfig["height"] as Double).toInt()
  val backButtonButtonSize = Size(backButtonButtonSizeWidth, backButtonButtonSizeHeight)
  val backButtonIconOptionsConfig = backButtonConfig["iconOptions"] as Map<*, *>
  val backButtonIconOptionsEnabled = backButtonIconOptionsConfig["enabled"] as Boolean
  // This is a drawable resource name, not a path. It is resolved to an id further down through
  // getResourceId.
  val backButtonIconOptionsIconFile = backButtonIconOptionsConfig["iconFile"] as String
  val backButtonIconOptionsIconColor = backButtonIconOptionsConfig["iconColor"] as String
  val backButtonIconOptionsIconSizeConfig = backButtonIconOptionsConfig["iconSize"] as Map<*, *>
  val backButtonIconOptionsIconSizeWidth =
    (backButtonIconOptionsIconSizeConfig["width"] as Double).toInt()
  val backButtonIconOptionsIconSizeHeight =
    (backButtonIconOptionsIconSizeConfig["height"] as Double).toInt()
  val backButtonIconOptionsIconSize =
    Size(backButtonIconOptionsIconSizeWidth, backButtonIconOptionsIconSizeHeight)
  val backButtonLabelOptionsConfig = backButtonConfig["labelOptions"] as Map<*, *>
  val backButtonLabelOptionsEnabled = backButtonLabelOptionsConfig["enabled"] as Boolean
  val backButtonLabelOptionsContent = backButtonLabelOptionsConfig["content"] as String
  val backButtonLabelOptionsTextColor = backButtonLabelOptionsConfig["textColor"] as String
  val backButtonLabelOptionsTextSize = backButtonLabelOptionsConfig["textSize"] as Double
  val flashButtonConfig = mapConfig["flashButton"] as Map<*, *>
  val flashButtonEnabled = flashButtonConfig["enabled"] as Boolean
  val flashButtonBackgroundColor = flashButtonConfig["backgroundColor"] as String
  val flashButtonButtonPadding = flashButtonConfig["buttonPadding"] as Double
  val flashButtonButtonSizeConfig = flashButtonConfig["buttonSize"] as Map<*, *>
  val flashButtonButtonSizeWidth = (flashButtonButtonSizeConfig["width"] as Double).toInt()
  val flashButtonButtonSizeHeight = (flashButtonButtonSizeConfig["height"] as Double).toInt()
  val flashButtonButtonSize = Size(flashButtonButtonSizeWidth, flashButtonButtonSizeHeight)
  // The flash button has two icon and label sets, one for flash on and one for flash off. Each set
  // is read with its own icon file, colour and size.
  val flashOnIconOptionsConfig = flashButtonConfig["flashOnIconOptions"] as Map<*, *>
  val flashOnIconOptionsEnabled = flashOnIconOptionsConfig["enabled"] as Boolean
  val flashOnIconOptionsIconFile = flashOnIconOptionsConfig["iconFile"] as String
  val flashOnIconOptionsIconColor = flashOnIconOptionsConfig["iconColor"] as String
  val flashOnIconOptionsIconSizeConfig = flashOnIconOptionsConfig["iconSize"] as Map<*, *>
  val flashOnIconOptionsIconSizeWidth =
    (flashOnIconOptionsIconSizeConfig["width"] as Double).toInt()
  val flashOnIconOptionsIconSizeHeight =
    (flashOnIconOptionsIconSizeConfig["height"] as Double).toInt()
  val flashOnIconOptionsIconSize =
    Size(flashOnIconOptionsIconSizeWidth, flashOnIconOptionsIconSizeHeight)
  val flashOnLabelOptionsConfig = flashButtonConfig["flashOnLabelOptions"] as Map<*, *>
  val flashOnLabelOptionsEnabled = flashOnLabelOptionsConfig["enabled"] as Boolean
  val flashOnLabelOptionsContent = flashOnLabelOptionsConfig["content"] as String
  val flashOnLabelOptionsTextColor = flashOnLabelOptionsConfig["textColor"] as String
  val flashOnLabelOptionsTextSize = flashOnLabelOptionsConfig["textSize"] as Double
  val flashOffIconOptionsConfig = flashButtonConfig["flashOffIconOptions"] as Map<*, *>
  val flashOffIconOptionsEnabled = flashOffIconOptionsConfig["enabled"] as Boolean
  val flashOffIconOptionsIconFile = flashOffIconOptionsConfig["iconFile"] as String
  val flashOffIconOptionsIconColor = flashOffIconOptionsConfig["iconColor"] as String
  val flashOffIconOptionsIconSizeConfig = flashOffIconOptionsConfig["iconSize"] as Map<*, *>
  val flashOffIconOptionsIconSizeWidth =
    (flashOffIconOptionsIconSizeConfig["width"] as Double).toInt()
  val flashOffIconOptionsIconSizeHeight =
    (flashOffIconOptionsIconSizeConfig["height"] as Double).toInt()
  val flashOffIconOptionsIconSize =
    Size(flashOffIconOptionsIconSizeWidth, flashOffIconOptionsIconSizeHeight)
  val flashOffLabelOptionsConfig = flashButtonConfig["flashOffLabelOptions"] as Map<*, *>
  val flashOffLabelOptionsEnabled = flashOffLabelOptionsConfig["enabled"] as Boolean
  val flashOffLabelOptionsContent = flashOffLabelOptionsConfig["content"] as String
  val flashOffLabelOptionsTextColor = flashOffLabelOptionsConfig["textColor"] as String
  val flashOffLabelOptionsTextSize = flashOffLabelOptionsConfig["textSize"] as Double
  // Same button layout as the back button, read from the switchCameraButton section.
  val switchCameraButtonConfig = mapConfig["switchCameraButton"] as Map<*, *>
  val switchCameraButtonEnabled = switchCameraButtonConfig["enabled"] as Boolean
  val switchCameraButtonBackgroundColor = switchCameraButtonConfig["backgroundColor"] as String
  val switchCameraButtonButtonPadding = switchCameraButtonConfig["buttonPadding"] as Double
  val switchCameraButtonButtonSizeConfig = switchCameraButtonConfig["buttonSize"] as Map<*, *>
  val switchCameraButtonButtonSizeWidth =
    (switchCameraButtonButtonSizeConfig["width"] as Double).toInt()
  val switchCameraButtonButtonSizeHeight =
    (switchCameraButtonButtonSizeConfig["height"] as Double).toInt()
  val switchCameraButtonButtonSize =
    Size(switchCameraButtonButtonSizeWidth, switchCameraButtonButtonSizeHeight)
  val switchCameraButtonIconOptionsConfig = switchCameraButtonConfig["iconOptions"] as Map<*, *>
  val switchCameraButtonIconOptionsEnabled = switchCameraButtonIconOptionsConfig["enabled"] as Boolean
  val switchCameraButtonIconOptionsIconFile = switchCameraButtonIconOptionsConfig["iconFile"] as String
  val switchCameraButtonIconOptionsIconColor = switchCameraButtonIconOptionsConfig["iconColor"] as String
  val switchCameraButtonIconOptionsIconSizeConfig = switchCameraButtonIconOptionsConfig["iconSize"] as Map<*, *>
  val switchCameraButtonIconOptionsIconSizeWidth =
    (switchCameraButtonIconOptionsIconSizeConfig["width"] as Double).toInt()
  val switchCameraButtonIconOptionsIconSizeHeight =
    (switchCameraButtonIconOptionsIconSizeConfig["height"] as Double).toInt()
  val switchCameraButtonIconOptionsIconSize =
    Size(
      switchCameraButtonIconOptionsIconSizeWidth,
      switchCameraButtonIconOptionsIconSizeHeight
    )
  val switchCameraButtonLabelOptionsConfig = switchCameraButtonConfig["labelOptions"] as Map<*, *>
  val switchCameraButtonLabelOptionsEnabled = switchCameraButtonLabelOptionsConfig["enabled"] as Boolean
  val switchCameraButtonLabelOptionsContent = switchCameraButtonLabelOptionsConfig["content"] as String
  val switchCameraButtonLabelOptionsTextColor = switchCameraButtonLabelOptionsConfig["textColor"] as String
  val switchCameraButtonLabelOptionsTextSize = switchCameraButtonLabelOptionsConfig["textSize"] as Double
  // Same button layout again, for the capture button. This is the last section read before
  // resources are resolved.
  val captureButtonConfig = mapConfig["captureButton"] as Map<*, *>
  val captureButtonEnabled = captureButtonConfig["enabled"] as Boolean
  val captureButtonBackgroundColor = captureButtonConfig["backgroundColor"] as String
  val captureButtonButtonPadding = captureButtonConfig["buttonPadding"] as Double
  val captureButtonButtonSizeConfig = captureButtonConfig["buttonSize"] as Map<*, *>
  val captureButtonButtonSizeWidth = (captureButtonButtonSizeConfig["width"] as Double).toInt()
  val captureButtonButtonSizeHeight = (captureButtonButtonSizeConfig["height"] as Double).toInt()
  val captureButtonButtonSize = Size(captureButtonButtonSizeWidth, captureButtonButtonSizeHeight)
  val captureButtonIconOptionsConfig = captureButtonConfig["iconOptions"] as Map<*, *>
  val captureButtonIconOptionsEnabled = captureButtonIconOptionsConfig["enabled"] as Boolean
  val captureButtonIconOptionsIconFile = captureButtonIconOptionsConfig["iconFile"] as String
  val captureButtonIconOptionsIconColor = captureButtonIconOptionsConfig["iconColor"] as String
  val captureButtonIconOptionsIconSizeConfig = captureButtonIconOptionsConfig["iconSize"] as Map<*, *>
  val captureButtonIconOptionsIconSizeWidth = (captureButtonIconOptionsIconSizeConfig["width"] as Double).toInt()
  val captureButtonIconOptionsIconSizeHeight = (captureButtonIconOptionsIconSizeConfig["height"] as Double).toInt()
  val captureButtonIconOptionsIconSize =
    Size(captureButtonIconOptionsIconSizeWidth, captureButtonIconOptionsIconSizeHeight)
  val captureButtonLabelOptionsConfig = captureButtonConfig["labelOptions"] as Map<*, *>
  val captureButtonLabelOptionsEnabled = captureButtonLabelOptionsConfig["enabled"] as Boolean
  val captureButtonLabelOptionsContent = captureButtonLabelOptionsConfig["content"] as String
  val captureButtonLabelOptionsTextColor = captureButtonLabelOptionsConfig["textColor"] as String
  val captureButtonLabelOptionsTextSize = captureButtonLabelOptionsConfig["textSize"] as Double

  // Resource names are resolved only after every cast has succeeded, so a bad map throws before
  // any lookup or logging happens. Each result is null when the resource is not found in the
  // context's package.
  val fontFamilyId = getResourceId(context, "font", fontFamily)
  val backButtonIconOptionsIconFileId = getResourceId(context, "drawable", backButtonIconOptionsIconFile)
  val flashOnIconOptionsIconFileId = getResourceId(context, "drawable", flashOnIconOptionsIconFile)
  val flashOffIconOptionsIconFileId = getResourceId(context, "drawable", flashOffIconOptionsIconFile)
  val switchCameraButtonIconOptionsIconFileId = getResourceId(context, "drawable", switchCameraButtonIconOptionsIconFile)
  val captureButtonIconOptionsIconFileId = getResourceId(context, "drawable", captureButtonIconOptionsIconFile)
  // A fresh FaceConfig supplies the defaults. The `?:` fallbacks below read the current field
  // value back, so a failed colour parse leaves the field as it was, and fields not assigned here
  // keep their defaults.
  val faceConfig = FaceConfig()
  faceConfig.licenseKey = licenseKey
  faceConfig.resolutionPreset = resolutionPreset
  faceConfig.lensDirection = lensDirection
  faceConfig.imageFormat = imageFormat
  faceConfig.flashEnabled = flashEnabled
  // If the font name does not resolve, the bold font bundled with this module is used.
  faceConfig.fontFamily = fontFamilyId ?: R.font.facesdk_opensans_bold
  faceConfig.continuousCapture.enabled = continuousCaptureEnabled
  // Assigning through faceConfig.continuousCapture changes the nested object in place. This relies
  // on the sub-object already existing in a new FaceConfig.
  faceConfig.continuousCapture.timeToCapture = timeToCaptureContinuousCapture.toLong()
  faceConfig.continuousCapture.maxNumberFrames = maxNumberFramesContinuousCapture.toInt()
  faceConfig.faceDetection.enabled = faceDetectionEnabled
  faceConfig.faceDetection.autoCapture = autoCapture
  faceConfig.faceDetection.multipleFacesEnabled = multipleFacesEnabled
  faceConfig.faceDetection.timeToCapture = timeToCaptureFaceDetection.toLong()
  faceConfig.faceDetection.maxFaceDetectionTime = maxFaceDetectionTime.toLong()
  faceConfig.mask.enabled = maskEnabled
  faceConfig.mask.type = maskType
  // For example, "#FF0000" parses to opaque red and replaces the default. A value such as
  // "#GG0000" fails to parse, logs an error and keeps the mask's existing backgroundColor.
  faceConfig.mask.backgroundColor = hexStringToColor(maskBackgroundColor) ?: faceConfig.mask.backgroundColor
  faceConfig.mask.frameColor = hexStringToColor(maskFrameColor) ?: faceConfig.mask.frameColor
  faceConfig.mask.frameEnabledColor = hexStringToColor(maskFrameEnabledColor) ?: faceConfig.mask.frameEnabledColor
  faceConfig.mask.frameErrorColor = hexStringToColor(maskFrameErrorColor) ?: faceConfig.mask.frameErrorColor
  faceConfig.titleText.enabled = titleTextEnabled
  faceConfig.titleText.content = titleTextContent
  faceConfig.titleText.textColor = hexStringToColor(titleTextTextColor) ?: faceConfig.titleText.textColor
  // Text sizes are truncated to Int, so 18.5 becomes 18.
  faceConfig.titleText.textSize = titleTextTextSize.toInt()
  faceConfig.helpText.enabled = helpTextEnabled
  faceConfig.helpText.content = helpTextContent
  faceConfig.helpText.textColor = hexStringToColor(helpTextTextColor) ?: faceConfig.helpText.textColor
  faceConfig.helpText.textSize = helpTextTextSize.toInt()
  faceConfig.loadingText.enabled = loadingTextEnabled
  faceConfig.loadingText.content = loadingTextContent
  faceConfig.loadingText.textColor = hexStringToColor(loadingTextTextColor) ?: faceConfig.loadingText.textColor
  faceConfig.loadingText.textSize = loadingTextTextSize.toInt()
  faceConfig.feedbackText.enabled = feedbackTextEnabled
  faceConfig.feedbackText.textColor = hexStringToColor(feedbackTextTextColor) ?: faceConfig.feedbackText.textColor
  faceConfig.feedbackText.textSize = feedbackTextTextSize.toInt()
  // Message strings are copied as given. Unlike colours, they have no fallback.
  faceConfig.feedbackText.messages.noFaceDetectedMessage = noFaceDetectedMessage
  faceConfig.feedbackText.messages.multipleFacesDetectedMessage = multipleFacesDetectedMessage
  faceConfig.feedbackText.messages.detectedFaceIsCenteredMessage = detectedFaceIsCenteredMessage
  faceConfig.feedbackText.messages.detectedFaceIsTooCloseMessage = detectedFaceIsTooCloseMessage
  faceConfig.feedbackText.messages.detectedFaceIsTooFarMessage = detectedFaceIsTooFarMessage
  faceConfig.feedbackText.messages.detectedFaceIsOnTheLeftMessage = detectedFaceIsOnTheLeftMessage
  faceConfig.feedbackText.messages.detectedFaceIsOnTheRightMessage = detectedFaceIsOnTheRightMessage
  faceConfig.feedbackText.messages.detectedFaceIsTooUpMessage = detectedFaceIsTooUpMessage
  faceConfig.feedbackText.messages.detectedFaceIsTooDownMessage = detectedFaceIsTooDownMessage
  faceConfig.feedbackText.messages.faceDetectionDisabledMessage = faceDetectionDisabledMessage
  faceConfig.backButton.enabled = backButtonEnabled
  faceConfig.backButton.backgroundColor = hexStringToColor(backButtonBackgroundColor) ?: faceConfig.backButton.backgroundColor
  // Padding is truncated to Int in the same way as the sizes above.
  faceConfig.backButton.buttonPadding = backButtonButtonPadding.toInt()
  faceConfig.backButton.buttonSize = backButtonButtonSize
  faceConfig.backButton.iconOptions.enabled = backButtonIconOptionsEnabled
  // If the icon name does not resolve, the close icon bundled with this module is used instead.
  faceConfig.backButton.iconOptions.iconFile = backButtonIconOptionsIconFileId ?: R.drawable.facesdk_ic_close
  faceConfig.backButton.iconOptions.iconColor = hexStringToColor(backButtonIconOptionsIconColor) ?: faceConfig.backButton.iconOptions.iconColor
  faceConfig.backButton.iconOptions.iconSize = backButtonIconOptionsIconSize
  faceConfig.backButton.labelOptions.enabled = backButtonLabelOptionsEnabled
  faceConfig.backButton.labelOptions.content = backButtonLabelOptionsContent
  faceConfig.backButton.labelOptions.textColor = hexStringToColor(backButtonLabelOptionsTextColor) ?: faceConfig.backButton.labelOptions.textColor
  faceConfig.backButton.labelOptions.textSize = backButtonLabelOptionsTextSize.toInt()
  faceConfig.flashButton.enabled = flashButtonEnabled
  faceConfig.flashButton.backgroundColor = hexStringToColor(flashButtonBackgroundColor) ?: faceConfig.flashButton.backgroundColor
  faceConfig.flashButton.buttonPadding = flashButtonButtonPadding.toInt()
  faceConfig.flashButton.buttonSize = flashButtonButtonSize
  faceConfig.flashButton.flashOnIconOptions.enabled = flashOnIconOptionsEnabled
  // The flash-on and flash-off icons each fall back to their own bundled drawable when the name
  // does not resolve.
  faceConfig.flashButton.flashOnIconOptions.iconFile = flashOnIconOptionsIconFileId ?: R.drawable.facesdk_ic_flash_on
  faceConfig.flashButton.flashOnIconOptions.iconColor = hexStringToColor(flashOnIconOptionsIconColor) ?: faceConfig.flashButton.flashOnIconOptions.iconColor
  faceConfig.flashButton.flashOnIconOptions.iconSize = flashOnIconOptionsIconSize
  faceConfig.flashButton.flashOnLabelOptions.enabled = flashOnLabelOptionsEnabled
  faceConfig.flashButton.flashOnLabelOptions.content = flashOnLabelOptionsContent
  faceConfig.flashButton.flashOnLabelOptions.textColor = hexStringToColor(flashOnLabelOptionsTextColor) ?: faceConfig.flashButton.flashOnLabelOptions.textColor
  faceConfig.flashButton.flashOnLabelOptions.textSize = flashOnLabelOptionsTextSize.toInt()
  faceConfig.flashButton.flashOffIconOptions.enabled = flashOffIconOptionsEnabled
  faceConfig.flashButton.flashOffIconOptions.iconFile = flashOffIconOptionsIconFileId ?: R.drawable.facesdk_ic_flash_off
  faceConfig.flashButton.flashOffIconOptions.iconColor = hexStringToColor(flashOffIconOptionsIconColor) ?: faceConfig.flashButton.flashOffIconOptions.iconColor
  faceConfig.flashButton.flashOffIconOptions.iconSize = flashOffIconOptionsIconSize
  faceConfig.flashButton.flashOffLabelOptions.enabled = flashOffLabelOptionsEnabled
  faceConfig.flashButton.flashOffLabelOptions.content = flashOffLabelOptionsContent
  faceConfig.flashButton.flashOffLabelOptions.textColor = hexStringToColor(flashOffLabelOptionsTextColor) ?: faceConfig.flashButton.flashOffLabelOptions.textColor
  faceConfig.flashButton.flashOffLabelOptions.textSize = flashOffLabelOptionsTextSize.toInt()
  faceConfig.switchCameraButton.enabled = switchCameraButtonEnabled
  faceConfig.switchCameraButton.backgroundColor = hexStringToColor(switchCameraButtonBackgroundColor) ?: faceConfig.switchCameraButton.backgroundColor
  faceConfig.switchCameraButton.buttonPadding = switchCameraButtonButtonPadding.toInt()
  faceConfig.switchCameraButton.buttonSize = switchCameraButtonButtonSize
  faceConfig.switchCameraButton.iconOptions.enabled = switchCameraButtonIconOptionsEnabled
  // If the name does not resolve, the switch-camera icon is used as the fallback.
  faceConfig.switchCameraButton.iconOptions.iconFile = switchCameraButtonIconOptionsIconFileId ?: R.drawable.facesdk_ic_switch_camera
  faceConfig.switchCameraButton.iconOptions.iconColor = hexStringToColor(switchCameraButtonIconOptionsIconColor) ?: faceConfig.switchCameraButton.iconOptions.iconColor
  faceConfig.switchCameraButton.iconOptions.iconSize = switchCameraButtonIconOptionsIconSize
  faceConfig.switchCameraButton.labelOptions.enabled = switchCameraButtonLabelOptionsEnabled
  faceConfig.switchCameraButton.labelOptions.content = switchCameraButtonLabelOptionsContent
  faceConfig.switchCameraButton.labelOptions.textColor = hexStringToColor(switchCameraButtonLabelOptionsTextColor) ?: faceConfig.switchCameraButton.labelOptions.textColor
  faceConfig.switchCameraButton.labelOptions.textSize = switchCameraButtonLabelOptionsTextSize.toInt()
  faceConfig.captureButton.enabled = captureButtonEnabled
  faceConfig.captureButton.backgroundColor = hexStringToColor(captureButtonBackgroundColor) ?: faceConfig.captureButton.backgroundColor
  faceConfig.captureButton.buttonPadding = captureButtonButtonPadding.toInt()
  faceConfig.captureButton.buttonSize = captureButtonButtonSize
  faceConfig.captureButton.iconOptions.enabled = captureButtonIconOptionsEnabled
  // If the name does not resolve, the capture icon is used as the fallback.
  faceConfig.captureButton.iconOptions.iconFile = captureButtonIconOptionsIconFileId ?: R.drawable.facesdk_ic_capture
  faceConfig.captureButton.iconOptions.iconColor = hexStringToColor(captureButtonIconOptionsIconColor) ?: faceConfig.captureButton.iconOptions.iconColor
  faceConfig.captureButton.iconOptions.iconSize = captureButtonIconOptionsIconSize
  faceConfig.captureButton.labelOptions.enabled = captureButtonLabelOptionsEnabled
  faceConfig.captureButton.labelOptions.content = captureButtonLabelOptionsContent
  faceConfig.captureButton.labelOptions.textColor = hexStringToColor(captureButtonLabelOptionsTextColor) ?: faceConfig.captureButton.labelOptions.textColor
  faceConfig.captureButton.labelOptions.textSize = captureButtonLabelOptionsTextSize.toInt()
  // The returned config has every section above filled, with invalid colours and unknown resource
  // names replaced by defaults.
  return faceConfig
}

/**
 * Encodes the bitmap to bytes in the chosen format and returns them as one Base64 string. The
 * bitmap is recycled before returning, so the caller must not draw or read it afterwards.
 */
fun bitmapToBase64(bitmap: Bitmap, imageFormat: FaceImageFormat): String {
  val compressFormat =
    if (imageFormat == FaceImageFormat.PNG) Bitmap.CompressFormat.PNG
    else Bitmap.CompressFormat.JPEG

  val outputStream = ByteArrayOutputStream()
  // Quality 100 gives the highest JPEG quality. PNG is lossless and ignores the quality argument.
  bitmap.compress(compressFormat, 100, outputStream)

  // toByteArray copies the buffer, so the bytes stay valid after the stream is closed.
  val byteArray = outputStream.toByteArray()
  // Recycling frees the pixel memory right away. Any later use of this bitmap by the caller fails.
  bitmap.recycle()
  outputStream.close()
  // NO_WRAP produces a single line with no inserted line breaks, so the string can be embedded
  // directly in a data URI or JSON value.
  return Base64.encodeToString(byteArray, Base64.NO_WRAP)
}

/**
 * Parses a colour with Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB".
 * For example, "#80FF0000" is red at about half alpha. Any parse failure is logged and turned into
 * null, so callers can fall back with `?:`.
 */
private fun hexStringToColor(hexString: String): Int? {
  try {
    return Color.parseColor(hexString)
  } catch (err: Exception) {
    Log.e(TAG, "Error when trying parse color.")
    return null
  }
}

/**
 * resourceType is the resource type, such as "font" or "drawable", and resourceName is the entry
 * name. The lookup uses the context's package, so it finds resources of the app hosting this
 * module. It returns null when context is null, when the name is unknown, or when the lookup
 * throws.
 */
private fun getResourceId(context: Context?, resourceType: String, resourceName: String): Int? {
  try {
    // The safe calls make resourceId null when context is null. getIdentifier returns 0 when no
    // resource with that name and type exists.
    val resourceId = context?.resources?.getIdentifier(resourceName, resourceType, context.packageName)

    // A null context and an unknown name are handled the same way: both log and return null, so
    // the caller uses its bundled fallback.
    if (resourceId == null || resourceId == 0) {
      Log.e(TAG, "Could not get resource id.")
      return null
    }

    return resourceId
  } catch (err: Exception) {
    Log.e(TAG, "Could not get resource id.")
    return null
  }
}
