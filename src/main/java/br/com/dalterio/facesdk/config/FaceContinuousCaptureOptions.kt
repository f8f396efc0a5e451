package br.com.dalterio.facesdk.config

import java.io.Serializable

/**
 * Definições de captura contínua da biometria facial
 *
 * @property enabled Habilita multiplas capturas
 * @property timeToCapture Intervalo de tempo entre capturas, em milissegundos
 * @property maxNumberFrames Número máximo de capturas na sessão
 *
 */
class FaceContinuousCaptureOptions(
    var enabled: Boolean = false,
    var timeToCapture: Long = 1000L,
    var maxNumberFrames: Int = 20
) : Serializable
