/*
 * Two constants, FRONT and BACK, naming a camera lens direction.
 */
package br.com.dalterio.facesdk.config.enums

enum class FaceCameraLensDirection {
    FRONT,
    BACK
}
