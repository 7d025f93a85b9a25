// Stand-in: the remote config service, read from the SharedPreferences "remote_config"; unset keys are false.
package app.remoteconfig

import android.content.Context

class RemoteConfig(private val context: Context) {
    fun getBoolean(key: String): Boolean =
        context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).getBoolean(key, false)
}
