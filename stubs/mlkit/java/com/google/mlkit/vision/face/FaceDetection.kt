// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): hands out the
// stand-in detector.
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}
