/*
 * Reports true only when an active network exists and says it is connected.
 */
package app.config

import android.content.Context
import android.net.ConnectivityManager

class NetworkChecker(private val context: Context) {
    @Suppress("DEPRECATION")
    fun isConnected(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
