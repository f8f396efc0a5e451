package br.com.dalterio.facesdk

import android.content.Context
import android.content.Intent

import br.com.dalterio.facesdk.config.FaceConfig
import br.com.dalterio.facesdk.ui.FaceCameraActivity

class Face {
    companion object{
        /**
         * Entry point to capture frames. Stores a copy of the config and the callback in [FaceState]
         * and starts [FaceCameraActivity].
         */
        @JvmStatic
        fun takeFace(packageContext: Context?, config: FaceConfig, callback: FaceCallback) {
            // Filled before the activity starts, because the capture code reads these lateinit
            // fields. A null context still replaces them but starts nothing.
            FaceState.config = config.copyWith()
            FaceState.callback = callback

            packageContext?.startActivity(Intent(packageContext, FaceCameraActivity::class.java))
        }
    }
}
