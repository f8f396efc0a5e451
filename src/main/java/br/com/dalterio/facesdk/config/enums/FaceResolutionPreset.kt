/*
 * Six resolution presets declared from LOW up to MAX.
 */
package br.com.dalterio.facesdk.config.enums

enum class FaceResolutionPreset {
    LOW,
    MEDIUM,
    HIGH,
    VERYHIGH,
    ULTRAHIGH,
    MAX
}
