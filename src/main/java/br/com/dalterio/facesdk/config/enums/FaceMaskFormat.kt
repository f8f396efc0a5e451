/*
 * Three constants naming a mask shape: FACE, SQUARE or ELLIPSIS.
 */
package br.com.dalterio.facesdk.config.enums

enum class FaceMaskFormat {
    FACE,
    SQUARE,
    ELLIPSIS
}
