/*
 * Holds a nullable status code, response text and error text as public fields, with a readable
 * toString.
 */
package br.com.dalterio.facesdk;

import org.jetbrains.annotations.NotNull;

public final class ApiResponse {

    public Integer status;
    public String response;
    public String error;

    @Override
    @NotNull
    public final String toString() {
        return "ApiResponse{status=" + status + ", response='" + response + "', error='" + error + "'}";
    }

}
