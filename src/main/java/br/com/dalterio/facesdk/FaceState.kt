package br.com.dalterio.facesdk

import br.com.dalterio.facesdk.config.FaceConfig

/**
 * Holds the configuration and result callback of the current capture.
 */
internal object FaceState {
    /**
     * Set by takeFace. Reading them before that throws, and each new capture overwrites both.
     */
    lateinit var config: FaceConfig
    lateinit var callback: FaceCallback
}
