// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): the options
// the SDK sets; the stand-in detector has one way of finding faces, whatever the mode.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(val performanceMode: Int) {

    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST

        fun setPerformanceMode(performanceMode: Int) = apply { this.performanceMode = performanceMode }

        fun build() = FaceDetectorOptions(performanceMode)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}
