package app.identity

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * The backend's base URL, and the network watch of the session screens.
 */
object ApiUrlProvider {

    /**
     * The host app gives the base URL, ending in "/", as the meta-data "io.talbevo.sdk.API_BASE_URL"
     * of its application.
     */
    fun getApiBaseUrl(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("io.talbevo.sdk.API_BASE_URL")
            ?: throw IllegalStateException("io.talbevo.sdk.API_BASE_URL meta-data not set")
    }

    /**
     * The callback hears onUnavailable when no network comes within five seconds, and onLost.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun register(context: Context, callback: ConnectivityManager.NetworkCallback) {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        context.getSystemService(ConnectivityManager::class.java).requestNetwork(request, callback, 5000)
    }

    fun unregister(context: Context, callback: ConnectivityManager.NetworkCallback) {
        context.getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback)
    }
}
