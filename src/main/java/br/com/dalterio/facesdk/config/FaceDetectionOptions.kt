package br.com.dalterio.facesdk.config

import java.io.Serializable

/**
 * Definições de detecção facial
 *
 * @property enabled Habilita detecção facial
 * @property autoCapture Habilita captura automática
 * @property multipleFacesEnabled Habilita múltiplos rostos
 * @property timeToCapture Tempo em milissegundos para capturar foto
 * @property maxFaceDetectionTime Tempo máximo de detecção facial, em milissegundos
 *
 */
class FaceDetectionOptions(
    var enabled: Boolean = true,
    var autoCapture: Boolean = true,
    var multipleFacesEnabled: Boolean = false,
    var timeToCapture: Long = 3000L,
    var maxFaceDetectionTime: Long = 40000L,
) : Serializable
