package br.com.dalterio.facesdk;

public final class CameraPermissions {
    public static final String[] cameraPermissions;

    static {
        // Holds only the camera permission, as a string array that can be passed to permission
        // requests.
        cameraPermissions = new String[]{"android.permission.CAMERA"};
    }
}
