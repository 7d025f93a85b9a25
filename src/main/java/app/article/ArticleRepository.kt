/*
 * Declares the article operations that screens and other repositories call. Reads return Singles,
 * writes return Completables, and a few calls run synchronously, including one that exposes a
 * cache of article lists keyed by string.
 */
package app.article

import android.util.Pair
import app.instagram.ArticleResponse
import com.reachplc.model.ArticleUi
import com.reachplc.model.Content
import com.reachplc.model.PhotoGalleryContentType
import io.reactivex.Completable
import io.reactivex.Single
import keys.ArticleKey

interface ArticleRepository {
    fun markAsRead(articleId: String): Completable

    fun getPodcastArticles(): Single<List<ArticleUi>>

    fun getArticle(articleId: String): Single<ArticleResponse>

    fun getContents(key: ArticleKey, parentId: String): Single<List<Content>>

    fun getInstagramEmbed(key: ArticleKey, instagramId: String): Single<String>

    fun getArticlesByIds(articlesIds: List<String>): Pair<List<ArticleUi>, List<String>>

    fun getPhotoGalleryContentType(contentTableId: String): Single<PhotoGalleryContentType>

    /**
     * BookmarksRepository follows this call with its own pass over getAllFromCache, setting the
     * same flag on the cached ArticleUi objects.
     */
    fun setBookmarked(articleIds: List<String>, isBookmarked: Boolean): Completable

    fun findArticle(articleId: String, articleOwnerUrl: String): ArticleUi

    /**
     * BookmarksRepository flattens all these lists and sets isBookmarked on the matching objects
     * it gets back.
     */
    fun getAllFromCache(): Map<String, List<ArticleUi>>

    fun getTopicArticles(topicKey: String): Single<List<ArticleUi>>

    fun getArticlesByTopic(topicKey: String, count: Int): Single<List<ArticleUi>>

    fun invalidateTopic(topicKey: String)

    fun getArticleCount(): Int

    fun clear()

    fun postTopicEvent(topicKey: String, flag: Boolean)

    fun refreshArticle(articleId: String)

    fun getArticleContent(key: ArticleKey): Single<List<Content>>
}
