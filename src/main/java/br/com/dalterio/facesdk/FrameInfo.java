/*
 * Built from sensor width, sensor height and rotation in degrees.
 */
package br.com.dalterio.facesdk;

public final class FrameInfo {

    public FrameInfo(int sensorWidth, int sensorHeight, int rotationDegrees) {
    }

}
