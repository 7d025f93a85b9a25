/*
 * Treats a screen whose smallest width is at least 600dp as a tablet.
 */
package app.config

import android.content.Context

class DeviceConfig(private val context: Context) {
    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
