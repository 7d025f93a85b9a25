/*
 * Acts as the article data facade: it forwards reads and writes to UpdateManager, two cached
 * stores, three helpers and an Instagram embed repository, and wraps the blocking helper calls in
 * RxJava types. The taco articles store holds per-topic ArticleUi lists, which getAllFromCache,
 * getTopicArticles and invalidateTopic share. The article content store holds Content lists keyed
 * by ArticleKey. Marking an article read updates the helper, then every cached copy, then posts on
 * the event bus, in that order.
 */
package app.article

import android.util.Pair
import com.reachplc.model.ArticleUi
import com.reachplc.model.Content
import com.reachplc.model.PhotoGalleryContentType
import com.reachplc.shared.MirrorBus
import contenttype.ContentTypeHelper
import contenttype.PhotoGalleryContentTypeHelper
import datastore.ArticleContentStore
import datastore.TacoArticlesStore
import helpers.ArticleHelper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import keys.ArticleKey
import app.events.ArticleReadEvent
import app.instagram.ArticleResponse
import app.instagram.InstagramEmbedRepository
import topicevents.TopicEvent
import updates.UpdateManager

class ArticleRepositoryImpl(
    private val updateManager: UpdateManager,
    private val tacoArticlesDataStore: TacoArticlesStore,
    private val articleContentDataStore: ArticleContentStore,
    private val articleHelper: ArticleHelper,
    private val contentTypeHelper: ContentTypeHelper,
    private val photoGalleryContentTypeHelper: PhotoGalleryContentTypeHelper,
    private val instagramEmbedRepository: InstagramEmbedRepository
) : ArticleRepository {

    /**
     * Flattens every topic's cached list into one stream, so an article cached under several
     * topics is emitted once per topic. The cache map is fetched when this method is called, not
     * on subscription.
     */
    private fun getAllArticlesFromDataStore(): Observable<ArticleUi> {
        return Observable.fromIterable(getAllFromCache().values).flatMap { Observable.fromIterable(it) }
    }

    private fun markRead(ui: ArticleUi) {
        ui.setRead(true)
    }

    private fun sendReadEvent(articleId: String): Completable {
        return Completable.fromAction {
            MirrorBus.INSTANCE.bus.post(
                ArticleReadEvent(articleId)
            )
        }
    }

    /**
     * Sets the read flag on each cached ArticleUi whose id matches, so screens holding those
     * objects see the change without reloading. It emits no items, only completion.
     */
    private fun markCachedArticlesRead(articleId: String): Completable {
        return getAllArticlesFromDataStore()
            .filter { it.id == articleId }
            .doOnNext(::markRead)
            .ignoreElements()
    }

    private fun markArticleRead(articleId: String): Completable {
        return Completable.fromAction { articleHelper.setRead(articleId, true) }
    }

    /**
     * concatArray subscribes to each step only after the previous one completes, so the read event
     * is posted only after the stored flag and the cached copies are updated; an error in any step
     * stops the later ones.
     */
    override fun markAsRead(articleId: String): Completable {
        return Completable.concatArray(
            markArticleRead(articleId),
            markCachedArticlesRead(articleId),
            sendReadEvent(articleId)
        )
    }

    override fun getPodcastArticles(): Single<List<ArticleUi>> {
        // Single.fromCallable runs the helper only on subscription and turns a thrown exception
        // into onError; the other fromCallable and fromAction wrappers here behave the same way.
        return Single.fromCallable { articleHelper.getPodcastArticles() }
    }

    override fun getArticle(articleId: String): Single<ArticleResponse> {
        return updateManager.getArticle(articleId)
    }

    override fun getContents(key: ArticleKey, parentId: String): Single<List<Content>> {
        return Single.fromCallable { contentTypeHelper.getContents(key.articleId, key.topicKey, parentId) }
    }

    override fun getInstagramEmbed(key: ArticleKey, instagramId: String): Single<String> {
        // After a successful fetch, invalidate is called for the same key on the article content
        // store that getArticleContent reads from; an error skips this.
        return instagramEmbedRepository.fetchEmbedFromDatabase(key.topicKey, key.articleId, instagramId)
            .doOnSuccess { invalidate(key) }
    }

    override fun getArticlesByIds(articlesIds: List<String>): Pair<List<ArticleUi>, List<String>> {
        return articleHelper.getArticlesByIds(articlesIds)
    }

    override fun getPhotoGalleryContentType(contentTableId: String): Single<PhotoGalleryContentType> {
        return Single.fromCallable { photoGalleryContentTypeHelper.getPhotoGalleryWith(contentTableId) }
    }

    override fun setBookmarked(articleIds: List<String>, isBookmarked: Boolean): Completable {
        return Completable.fromAction { articleHelper.setBookmarked(articleIds, isBookmarked) }
    }

    override fun findArticle(articleId: String, articleOwnerUrl: String): ArticleUi {
        return articleHelper.findArticle(articleId, articleOwnerUrl)
    }

    override fun getAllFromCache(): Map<String, List<ArticleUi>> {
        return tacoArticlesDataStore.asMap()
    }

    override fun getTopicArticles(topicKey: String): Single<List<ArticleUi>> {
        return tacoArticlesDataStore.getObjectObservable(topicKey)
    }

    override fun getArticlesByTopic(topicKey: String, count: Int): Single<List<ArticleUi>> {
        return Single.fromCallable { articleHelper.getArticlesByTopic(topicKey, count) }
    }

    override fun invalidateTopic(topicKey: String) {
        tacoArticlesDataStore.invalidate(topicKey)
    }

    override fun getArticleCount(): Int {
        return articleHelper.getArticleCount()
    }

    override fun clear() {
        articleHelper.clear()
    }

    override fun postTopicEvent(topicKey: String, flag: Boolean) {
        MirrorBus.INSTANCE.bus.post(
            TopicEvent(topicKey, flag)
        )
    }

    override fun refreshArticle(articleId: String) {
        updateManager.refreshArticle(articleId)
    }

    override fun getArticleContent(key: ArticleKey): Single<List<Content>> {
        return articleContentDataStore.getObjectObservable(key)
    }

    /**
     * Not part of the overridden interface; getInstagramEmbed calls it after every successful
     * embed fetch.
     */
    fun invalidate(topicArticleKey: ArticleKey) {
        articleContentDataStore.invalidate(topicArticleKey)
    }

    fun getArticleHelper(): ArticleHelper = articleHelper

    fun getContentTypeHelper(): ContentTypeHelper = contentTypeHelper

    fun getPhotoGalleryHelper(): PhotoGalleryContentTypeHelper = photoGalleryContentTypeHelper
}
