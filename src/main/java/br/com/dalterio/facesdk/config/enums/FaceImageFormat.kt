/*
 * Two constants naming an image encoding choice: PNG or JPEG.
 */
package br.com.dalterio.facesdk.config.enums

enum class FaceImageFormat {
    PNG,
    JPEG
}
