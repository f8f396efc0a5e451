/*
 * Carries a license API error's code and message, both shown by toString.
 */
package br.com.dalterio.facesdk

class LicenseApiError(val code: String, val message: String) {
    override fun toString(): String {
        return "LicenseSpringApiError{code='$code', message='$message'}"
    }
}
