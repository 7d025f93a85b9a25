/*
 * Fetches one article from the content API. On refresh, it copies the article's headline, URL and
 * type onto every stored row with that id.
 */
package updates

import android.content.ContentValues
import app.instagram.ArticleResponse
import app.util.SchedulerProvider
import database.MirrorDatabaseHelper
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import timber.log.Timber

class UpdateManager(
    private val endpoints: Endpoints,
    private val dbHelper: MirrorDatabaseHelper,
    private val schedulerProvider: SchedulerProvider
) {
    interface Endpoints {
        @GET("articles/{id}")
        fun article(@Path("id") articleId: String): Single<ArticleResponse>
    }

    fun getArticle(articleId: String): Single<ArticleResponse> = endpoints.article(articleId)

    /**
     * The subscription is not kept and runs on the io scheduler. A failure, such as an HTTP 404,
     * is only logged, and the rows stay unchanged.
     */
    fun refreshArticle(articleId: String) {
        getArticle(articleId)
            .subscribeOn(schedulerProvider.io())
            .subscribe({ save(articleId, it) }, { Timber.e(it) })
    }

    /**
     * An id with no stored row makes the update change nothing.
     */
    private fun save(articleId: String, article: ArticleResponse) {
        val values = ContentValues().apply {
            put("headline", article.headline)
            put("url", article.url)
            put("type", article.type)
        }
        dbHelper.writableDatabase.update("articles", values, "id = ?", arrayOf(articleId))
    }
}
