/*
 * Looks up the local host name on a background thread through AsyncTask, returning null when the
 * host cannot be resolved.
 */
package br.com.dalterio.facesdk

import android.os.AsyncTask
import android.util.Log

import java.net.InetAddress
import java.net.UnknownHostException

internal class HostNameTask : AsyncTask<Void, Void, String?>() {
    override fun doInBackground(vararg voids: Void): String? {
        try {
            return InetAddress.getLocalHost().hostName
        } catch (e: UnknownHostException) {
            Log.e("FaceSDK/Utils", "doInBackground: $e")
        }
        return null
    }
}
