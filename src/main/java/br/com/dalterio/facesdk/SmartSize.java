/*
 * Wraps a width and height as a Size and records its longer and shorter sides, so that sizes match
 * regardless of orientation.
 */
package br.com.dalterio.facesdk;

import android.util.Size;

import org.jetbrains.annotations.NotNull;

public final class SmartSize {
    public final Size size;
    public final int longSide;
    public final int shortSide;

    @Override
    @NotNull
    public final String toString() {
        return "SmartSize(" + this.longSide + "x" + this.shortSide + ')';
    }

    public SmartSize(int width, int height) {
        this.size = new Size(width, height);
        // For 1080x1920 this gives longSide 1920 and shortSide 1080, the same as 1920x1080, and
        // toString prints the long side first.
        this.longSide = Math.max(this.size.getWidth(), this.size.getHeight());
        this.shortSide = Math.min(this.size.getWidth(), this.size.getHeight());
    }
}
