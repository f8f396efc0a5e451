/*
 * Lists the runtime permissions to request, here only camera access.
 */
package br.com.dalterio.facesdk;

public final class CameraPermissions {
    public static final String[] REQUIRED_PERMISSIONS;

    static {
        REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA"};
    }
}
