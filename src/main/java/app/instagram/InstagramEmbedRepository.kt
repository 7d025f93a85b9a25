/*
 * Fetches Instagram embed HTML remotely and, on success, saves it per topic and article through
 * the content type helper.
 */
package app.instagram

import android.database.sqlite.SQLiteDatabase
import com.reachplc.instagram.data.InstagramEmbedResponse
import com.reachplc.instagram.data.InstagramRemoteService
import io.reactivex.Single
import app.config.FlavorConfig
import database.MirrorDatabaseHelper
import contenttype.ContentTypeHelper

class InstagramEmbedRepository(
    private val instagramRemoteService: InstagramRemoteService.Endpoints,
    private val mirrorDatabaseHelper: MirrorDatabaseHelper,
    val contentTypeHelper: ContentTypeHelper,
    private val flavorConfig: FlavorConfig
) {
    /**
     * A null html throws here, and inside map that becomes the Single's error instead of a value.
     */
    private fun InstagramEmbedResponse.extractHtml(): String = html!!

    fun fetchEmbed(db: SQLiteDatabase, topicKey: String, articleId: String, instagramId: String?): Single<String> {
        // A null or empty ID fails at once, without a network call.
        return if (instagramId.isNullOrEmpty()) {
            Single.error(IllegalArgumentException("Missing Instagram ID: $instagramId"))
        } else {
            // The token is appId|clientToken, and the save runs only after HTML extraction
            // succeeds.
            InstagramRemoteService
                .getEmbed(instagramRemoteService, instagramId, "${flavorConfig.instagramAppId()}|${flavorConfig.instagramClientToken()}")
                .map { it.extractHtml() }
                .doOnSuccess { contentTypeHelper.saveInstagramEmbed(db, topicKey, articleId, instagramId, it) }
        }
    }

    /**
     * This still fetches remotely, and the helper's writable database is only where the result is
     * saved.
     */
    fun fetchEmbedFromDatabase(topicKey: String, articleId: String, instagramId: String): Single<String> {
        return fetchEmbed(mirrorDatabaseHelper.writableDatabase, topicKey, articleId, instagramId)
    }
}
