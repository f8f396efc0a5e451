/*
 * Holds one mutable feedback string, with a Portuguese default, for each face detection state; all
 * fields are Strings, so default Java serialization covers the class.
 */
package br.com.dalterio.facesdk.config

import java.io.Serializable

/**
 * Each position message tells the user to move the phone away from the side where the face lies.
 */
class FaceFeedbackTextMessages(
    var noFaceDetectedMessage: String = "Nenhuma face detectada",
    var multipleFacesDetectedMessage: String = "Múltiplas faces detectadas",
    var detectedFaceIsCenteredMessage: String = "Mantenha o celular parado",
    var detectedFaceIsTooCloseMessage: String = "Afaste o rosto da câmera",
    var detectedFaceIsTooFarMessage: String = "Aproxime o rosto da câmera",
    var detectedFaceIsOnTheLeftMessage: String = "Mova o celular para a direita",
    var detectedFaceIsOnTheRightMessage: String = "Mova o celular para a esquerda",
    var detectedFaceIsTooUpMessage: String = "Mova o celular para baixo",
    var detectedFaceIsTooDownMessage: String = "Mova o celular para cima",
    var faceDetectionDisabledMessage: String = "Detecção facial desabilitada",

    ) : Serializable
