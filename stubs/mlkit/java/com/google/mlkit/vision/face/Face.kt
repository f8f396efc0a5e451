// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): a face is
// only its bounding box.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect)
