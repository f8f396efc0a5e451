/*
 * Collects device details: it converts dp to pixels and reads the wlan0 hardware address, the
 * Android ID, a name-based UUID of a string, and a line naming the maker, device and Android
 * version. Each lookup that can throw logs the error and falls back to null or a fixed default
 * instead of failing.
 */
package br.com.dalterio.facesdk

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.lang.reflect.Field
import java.net.NetworkInterface
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.UUID

import kotlin.math.roundToInt

object DeviceUtils {
    fun dpToPx(context: Context, dp: Float): Int {
        // Scales by the screen density and rounds; at density 2.75, 10 dp is 27.5 and becomes 28
        // px.
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    fun getWifiMacAddress(): String {
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // Only the interface named wlan0 is read; when there is none, or on any exception,
                // the fixed default string is returned.
                if (!nif.name.equals("wlan0")) continue

                val macBytes: ByteArray = nif.hardwareAddress ?: return "02:00:00:00:00:00"

                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon, so 0x0A yields
                    // "0A:"; the trailing colon is removed below.
                    res1.append(String.format("%02X:",b))
                }

                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (e: Exception) {
            Log.e("FaceSDK/Utils", "getMacAddress: $e")
        }
        return "02:00:00:00:00:00"
    }

    fun getAndroidId(context: Context): String? {
        var deviceId: String? = null
        try {
            deviceId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Log.e("FaceSDK/Utils", "getAndroidIdSecure: $e")
        }
        return deviceId
    }

    fun getUuidFromString(string: String): String? {
        val deviceUuid: String? =
            try {
                // Name-based UUIDs are deterministic, so the same input string always gives the
                // same UUID.
                UUID.nameUUIDFromBytes(string.toByteArray(StandardCharsets.UTF_8))
                    .toString()
            } catch (e: Exception) {
                Log.e("FaceSDK/Utils", "getUUIDFromString: $e")
                null
            }
        return deviceUuid
    }

    fun getOsInfo(): String {
        val osVersion :String
        val osName: String? = android.os.Build.MANUFACTURER
        val osSdk: String = android.os.Build.DEVICE

        val device = StringBuilder("$osName $osSdk Android ${Build.VERSION.RELEASE}")

        val fields: Array<out Field> = Build.VERSION_CODES::class.java.fields
        for (field in fields) {
            val fieldName = field.name
            var fieldValue = -1
            try {
                // The fields are static, so the receiver object is ignored. A field that cannot be
                // read keeps -1 and is skipped.
                fieldValue = field.getInt(Any())
            } catch (e: IllegalArgumentException) {
                Log.e("FaceSDK/Utils", "getOSInfo: $e")
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                Log.e("FaceSDK/Utils", "getOSInfo: $e")
                e.printStackTrace()
            } catch (e: NullPointerException) {
                Log.e("FaceSDK/Utils", "getOSInfo: $e")
                e.printStackTrace()
            }
            // Every VERSION_CODES name whose value equals the running SDK level is appended, so
            // names that share that value all appear.
            if (fieldValue == Build.VERSION.SDK_INT) {
                device.append(" $fieldName sdk $fieldValue")
            }
        }
        osVersion = device.toString()

        return osVersion
    }
}
