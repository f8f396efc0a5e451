package br.com.dalterio.facesdk;

/**
 * FACE_DETECTION_DISABLED is a separate result from NO_FACE_DETECTED and NOT_OK.
 */
public enum DetectionResult {
    OK,
    NOT_OK,
    NO_FACE_DETECTED,
    FACE_DETECTION_DISABLED;

    private DetectionResult() {
    }
}
