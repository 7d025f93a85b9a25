/*
 * Reads the build's feature switches, service URLs, keys and teaser sizes from resources each time
 * one is asked for, so nothing is cached.
 */
package app.config

import android.content.Context
import com.reachplc.edinburghlive.R

/** The build flavour's settings, all read from resources. */
class FlavorConfig(private val context: Context) {

    fun isCommentsEnabled(): Boolean = context.resources.getBoolean(R.bool.comments_enabled)

    fun teaserSizes(): TeaserSizes = TeaserSizes()

    fun instagramAppId(): String = context.getString(R.string.instagram_app_id)

    fun instagramClientToken(): String = context.getString(R.string.instagram_client_token)

    fun instagramApiUrl(): String = context.getString(R.string.instagram_api_url)

    fun contentApiUrl(): String = context.getString(R.string.content_api_url)

    fun commentsApiUrl(): String = context.getString(R.string.comments_api_url)

    fun crashReportUrl(): String = context.getString(R.string.crash_report_url)

    /**
     * An inner class, so its sizes come from the enclosing config's context. containerWidth is the
     * whole display width in pixels, not the width of a view.
     */
    inner class TeaserSizes {
        fun containerWidth(): Int = context.resources.displayMetrics.widthPixels

        fun teaserWidth(): Int = context.resources.getDimensionPixelSize(R.dimen.teaser_width)
    }
}
