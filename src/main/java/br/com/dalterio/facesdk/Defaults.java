/*
 * Holds the shared fallback preview size of 1920 by 1080.
 */
package br.com.dalterio.facesdk;

public final class Defaults {
   public static final SmartSize defaultPreviewSize = new SmartSize(1920, 1080);
}
