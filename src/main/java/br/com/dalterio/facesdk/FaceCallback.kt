/*
 * Receives each captured frame as a Bitmap; ImageCaptureListener calls it on the UI thread.
 */
package br.com.dalterio.facesdk

import android.graphics.Bitmap

import java.io.Serializable

interface FaceCallback : Serializable {
    fun receiveFrames(image: Bitmap)
}
