package br.com.dalterio.facesdk;

import android.util.Size;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders sizes by their area (width * height). */
public final class AreaComparator<T> implements Comparator {
    /**
     * Orders sizes by width * height, so 1280x720 (921600) comes before 1920x1080 (2073600).
     */
    @Override
    public final int compare(Object first, Object second) {
        Size firstSize = (Size)first;
        int height = firstSize.getHeight();
        Size secondSize = (Size)second;
        return ComparisonsKt.compareValues(firstSize.getWidth() * height, secondSize.getWidth() * secondSize.getHeight());
    }
}
