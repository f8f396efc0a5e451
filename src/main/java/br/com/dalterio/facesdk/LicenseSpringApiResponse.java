/*
 * Holds a nullable status and response text plus a LicenseApiError object. toString embeds the
 * error through its own toString, without quotes.
 */
package br.com.dalterio.facesdk;

import org.jetbrains.annotations.NotNull;

public final class LicenseSpringApiResponse {

    public Integer status;
    public String response;
    public LicenseApiError error;

    @Override
    @NotNull
    public final String toString() {
        return "LicenseSpringApiResponse{status=" + status + ", response='" + response + "', error=" + error + '}';
    }

}
