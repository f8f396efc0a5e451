package br.com.dalterio.facesdk

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Activates a licence key for this device on the licence server. The server's address is the
 * system property [SERVER_PROPERTY] (for example http://127.0.0.1:8080); without it no request is
 * made and the activation counts as having no connection.
 */
object LicenseUtils {
    const val SERVER_PROPERTY = "facesdk.license.server"
    private const val TAG = "FaceSDK/LicenseUtils"
    private const val TIMEOUT_MS = 10000

    /**
     * Sends the key with this device's identity. Returns the server's status and body, with the
     * error's code and message on an error reply, or null when no connection could be made.
     */
    fun activateLicense(context: Context, licenseKey: String): LicenseSpringApiResponse? {
        val server = System.getProperty(SERVER_PROPERTY)
        if (server.isNullOrBlank()) {
            Log.e(TAG, "No licence server address in $SERVER_PROPERTY.")
            return null
        }
        val request = JSONObject()
            .put("license_key", licenseKey)
            .put("hardware_id", DeviceUtils.getUuidFromString(DeviceUtils.getAndroidId(context) ?: DeviceUtils.getWifiMacAddress()))
            .put("hostname", HostNameTask().execute().get())
            .put("os_ver", DeviceUtils.getOsInfo())
        val reply = post("${server.trimEnd('/')}/activate_license", request.toString()) ?: return null
        return LicenseSpringApiResponse().apply {
            status = reply.status
            response = reply.response ?: reply.error
            error = reply.error?.let { body ->
                val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
                LicenseApiError(json.optString("code"), json.optString("message", body))
            }
        }
    }

    private fun post(url: String, body: String): ApiResponse? {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val reply = ApiResponse()
            reply.status = connection.responseCode
            if (connection.responseCode in 200..299) {
                reply.response = connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                reply.error = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            }
            connection.disconnect()
            reply
        } catch (e: IOException) {
            Log.e(TAG, "No connection to the licence server: $e")
            null
        }
    }
}
