package br.com.dalterio.facesdk

import android.media.CamcorderProfile
import android.util.Size
import br.com.dalterio.facesdk.config.enums.FaceResolutionPreset

object ResolutionUtils {
    /** Camcorder qualities in the order of [FaceResolutionPreset], from LOW to MAX. */
    private val QUALITIES = intArrayOf(
        CamcorderProfile.QUALITY_QVGA,
        CamcorderProfile.QUALITY_480P,
        CamcorderProfile.QUALITY_720P,
        CamcorderProfile.QUALITY_1080P,
        CamcorderProfile.QUALITY_2160P,
        CamcorderProfile.QUALITY_HIGH
    )

    /**
     * The video frame size of the camera's camcorder profile that matches [preset]. When the camera
     * lacks that quality, the next lower quality it has is taken, and its lowest one last.
     */
    fun getPreviewSize(cameraId: Int, preset: FaceResolutionPreset): Size {
        val quality = (preset.ordinal downTo 0).map { QUALITIES[it] }
            .firstOrNull { CamcorderProfile.hasProfile(cameraId, it) }
            ?: CamcorderProfile.QUALITY_LOW
        val profile = CamcorderProfile.get(cameraId, quality)
        return Size(profile.videoFrameWidth, profile.videoFrameHeight)
    }
}
