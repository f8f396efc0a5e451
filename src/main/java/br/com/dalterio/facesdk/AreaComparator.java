/*
 * Compares Size objects by pixel count, so sorting with it puts smaller areas first.
 */
package br.com.dalterio.facesdk;

import android.util.Size;

import java.util.Comparator;

/** Orders sizes by their area (width * height). */
public final class AreaComparator implements Comparator<Size> {
    @Override
    public final int compare(Size first, Size second) {
        // For example 1280x720 (921600) orders before 1920x1080 (2073600), and equal areas of
        // different shapes compare as 0.
        return Integer.compare(first.getWidth() * first.getHeight(), second.getWidth() * second.getHeight());
    }
}
