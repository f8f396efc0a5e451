/*
 * Holds a mutable enabled flag and message text, which starts as an empty string.
 */
package br.com.dalterio.facesdk;

import org.jetbrains.annotations.NotNull;

public final class StatusHolder {
    public boolean enabled;
    @NotNull
    public String message = "";

}
