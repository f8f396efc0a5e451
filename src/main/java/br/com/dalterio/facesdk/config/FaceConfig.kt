package br.com.dalterio.facesdk.config

import android.graphics.Color
import br.com.dalterio.facesdk.R
import br.com.dalterio.facesdk.config.enums.FaceCameraLensDirection
import br.com.dalterio.facesdk.config.enums.FaceImageFormat
import br.com.dalterio.facesdk.config.enums.FaceResolutionPreset
import java.io.Serializable

/**
 * Configuração da biometria facial
 *
 * @property licenseKey Chave de licença do SDK
 * @property resolutionPreset Opção de resolução da câmera do dispositivo
 * @property lensDirection Direção de captura da câmera do dispositivo
 * @property imageFormat Formato de captura de imagem
 * @property flashEnabled Habilita flash do dispositivo
 * @property fontFamily Recurso de fonte dos textos
 * @property continuousCapture Definições de captura contínua
 * @property faceDetection Definições de detecção facial
 * @property mask Definições da máscara de captura
 * @property titleText Definições do título de captura
 * @property loadingText Definições de texto
 * @property helpText Definições de texto de ajuda
 * @property feedbackText Definições de texto de feedback de sucesso ou erro
 * @property backButton Definições do botão "Voltar"
 * @property flashButton Definições do botão "Flash"
 * @property switchCameraButton Definições do botão "Trocar de Câmera"
 * @property captureButton Definições do botão "Capturar"
 *
 */
class FaceConfig(
    var licenseKey: String = "",
    var resolutionPreset: FaceResolutionPreset = FaceResolutionPreset.MEDIUM,
    var lensDirection: FaceCameraLensDirection = FaceCameraLensDirection.FRONT,
    var imageFormat: FaceImageFormat = FaceImageFormat.JPEG,
    var flashEnabled: Boolean = false,
    var fontFamily: Int = R.font.facesdk_opensans_bold,
    var continuousCapture: FaceContinuousCaptureOptions = FaceContinuousCaptureOptions(),
    var faceDetection: FaceDetectionOptions = FaceDetectionOptions(),
    var mask: FaceMaskOptions = FaceMaskOptions(),
    var titleText: FaceTextOptions = FaceTextOptions(
        content = "Capturando Face",
        textColor = Color.WHITE,
        textSize = 20
    ),
    var loadingText: FaceTextOptions = FaceTextOptions(
        content = "Processando...",
        textColor = Color.WHITE
    ),
    var helpText: FaceTextOptions = FaceTextOptions(
        content = "Encaixe seu rosto no formato abaixo",
        textColor = Color.WHITE
    ),
    var feedbackText: FaceFeedbackTextOptions = FaceFeedbackTextOptions(),
    var backButton: FaceButtonOptions = FaceButtonOptions(
        backgroundColor = Color.TRANSPARENT,
        iconOptions = FaceIconOptions(
            iconFile = R.drawable.facesdk_ic_close,
            iconColor = Color.WHITE
        ),
        labelOptions = FaceTextOptions(
            enabled = false,
            content = "Voltar",
            textColor = Color.WHITE
        )
    ),
    var flashButton: FaceFlashButtonOptions = FaceFlashButtonOptions(),
    var switchCameraButton: FaceButtonOptions = FaceButtonOptions(
        iconOptions = FaceIconOptions(
            iconFile = R.drawable.facesdk_ic_switch_camera
        ),
        labelOptions = FaceTextOptions(
            enabled = false,
            content = "Trocar Câmera"
        )
    ),
    var captureButton: FaceButtonOptions = FaceButtonOptions(
        iconOptions = FaceIconOptions(
            iconFile = R.drawable.facesdk_ic_capture
        ),
        labelOptions = FaceTextOptions(
            enabled = false,
            content = "Capturar"
        )
    )
) : Serializable {

    /**
     * Cria uma nova FaceConfig com os valores informados, mantendo os atuais onde o valor é nulo
     *
     * @return A nova configuração
     *
     */
    fun copyWith(
        licenseKey: String? = null,
        resolutionPreset: FaceResolutionPreset? = null,
        lensDirection: FaceCameraLensDirection? = null,
        imageFormat: FaceImageFormat? = null,
        flashEnabled: Boolean? = null,
        fontFamily: Int? = null,
        continuousCapture: FaceContinuousCaptureOptions? = null,
        faceDetection: FaceDetectionOptions? = null,
        mask: FaceMaskOptions? = null,
        titleText: FaceTextOptions? = null,
        loadingText: FaceTextOptions? = null,
        helpText: FaceTextOptions? = null,
        feedbackText: FaceFeedbackTextOptions? = null,
        backButton: FaceButtonOptions? = null,
        flashButton: FaceFlashButtonOptions? = null,
        switchCameraButton: FaceButtonOptions? = null,
        captureButton: FaceButtonOptions? = null
    ): FaceConfig {
        // The arguments are passed by position, so they must stay in the constructor's parameter
        // order. Several neighbours share a type: titleText, loadingText and helpText are all
        // FaceTextOptions, and backButton, switchCameraButton and captureButton are all
        // FaceButtonOptions. Swapping two of them would still compile but would put values in the
        // wrong fields.
        return FaceConfig(
            licenseKey ?: this.licenseKey,
            resolutionPreset ?: this.resolutionPreset,
            lensDirection ?: this.lensDirection,
            imageFormat ?: this.imageFormat,
            flashEnabled ?: this.flashEnabled,
            fontFamily ?: this.fontFamily,
            continuousCapture ?: this.continuousCapture,
            faceDetection ?: this.faceDetection,
            mask ?: this.mask,
            titleText ?: this.titleText,
            loadingText ?: this.loadingText,
            helpText ?: this.helpText,
            feedbackText ?: this.feedbackText,
            backButton ?: this.backButton,
            flashButton ?: this.flashButton,
            switchCameraButton ?: this.switchCameraButton,
            captureButton ?: this.captureButton
        )
    }
}
