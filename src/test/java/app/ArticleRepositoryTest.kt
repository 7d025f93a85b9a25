/*
 * Tests the article repository against the loaded content and the local content server. It covers
 * read marking and its bus event, stored article queries, the topic cache, contents and galleries,
 * article fetch and refresh, and Instagram embed storing and its failures.
 */
package app

import app.events.ArticleReadEvent
import app.instagram.InstagramEmbedRepository
import com.reachplc.instagram.data.InstagramEmbedResponse
import com.reachplc.instagram.data.InstagramRemoteService
import com.reachplc.shared.BusProvider
import com.squareup.otto.Subscribe
import contenttype.ContentTypeHelper
import io.reactivex.Single
import keys.ArticleKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import topicevents.TopicEvent

class ArticleRepositoryTest : AppTest() {
    private val repository get() = app.articleRepository
    private val gallery = ArticleKey("news", "a5")

    /**
     * An empty URL means the lookup has to succeed by id.
     */
    private fun stored(id: String) = repository.findArticle(id, "")

    /**
     * The listener samples the stored row and two cached lists at the moment the event arrives.
     * Seeing true in all three and exactly one event shows that the store and every cached copy
     * are updated before ArticleReadEvent is posted.
     */
    @Test
    fun markAsReadSetsTheStoreThenEveryCachedCopyThenPostsOneEvent() {
        // The assertions expect a6 to be last in the news list and first in the sport list, so
        // both cached lists hold a copy of it.
        val news = repository.getTopicArticles("news").blockingGet()
        val sport = repository.getTopicArticles("sport").blockingGet()
        val seen = ArrayList<List<Boolean>>()
        val listener = object {
            @Subscribe
            fun on(event: ArticleReadEvent) = seen.add(listOf(stored(event.articleId).isRead(), news.last().isRead(), sport.first().isRead()))
        }
        BusProvider.bus().register(listener)
        val marking = repository.markAsRead("a6")
        // Nothing has subscribed to the returned Completable yet, so the row is still unread.
        assertFalse(stored("a6").isRead())
        marking.blockingAwait()
        BusProvider.bus().unregister(listener)
        assertEquals(listOf(listOf(true, true, true)), seen)
    }

    /**
     * Each step checks one query against the loaded rows, and the ending clear makes this the last
     * step that needs any articles.
     */
    @Test
    fun readsAndWritesStoredArticles() {
        repository.setBookmarked(listOf("a1", "a2"), true).blockingAwait()
        assertTrue(stored("a2").isBookmarked)
        // zz has no row, so it comes back in the missing list.
        val byIds = repository.getArticlesByIds(listOf("a1", "zz"))
        assertEquals(listOf("a1") to listOf("zz"), byIds.first.map { it.id } to byIds.second)
        assertEquals(listOf("a4"), repository.getPodcastArticles().blockingGet().map { it.id })
        // No row has the id zz, so the lookup falls back to the URL and finds a3.
        assertEquals("a3", repository.findArticle("zz", "https://news.example/news/a3").id)
        assertThrows(NoSuchElementException::class.java) { repository.findArticle("zz", "nowhere") }
        // Topic rows come in _id order, so a limit of 2 keeps the first two news rows.
        assertEquals(listOf("a1", "a2"), repository.getArticlesByTopic("news", 2).blockingGet().map { it.id })
        // The loaded content holds seven distinct article ids.
        assertEquals(7, repository.getArticleCount())
        val cached = repository.getTopicArticles("sport").blockingGet()
        // assertSame shows that the second call is served from the cache.
        assertSame(cached, repository.getTopicArticles("sport").blockingGet())
        // Only sport has gone through the topic cache in this test, so the map has one entry.
        assertEquals(mapOf("sport" to cached), repository.getAllFromCache())
        repository.invalidateTopic("sport")
        // After invalidation, a new list is loaded from the database.
        assertNotSame(cached, repository.getTopicArticles("sport").blockingGet())
        repository.clear()
        assertEquals(0, repository.getArticleCount())
    }

    /**
     * Content 3 is the gallery row of article a5 in news.
     */
    @Test
    fun readsContentsAndGalleriesAndPostsTopicEvents() {
        // Article a5 in news has three top-level contents, listed in _id order.
        val contents = repository.getArticleContent(gallery).blockingGet()
        assertEquals(listOf("text", "instagram", "gallery"), contents.map { it.type })
        assertSame(contents, repository.getArticleContent(gallery).blockingGet())
        // The gallery's children are its two image contents.
        assertEquals(listOf("image", "image"), repository.getContents(gallery, "3").blockingGet().map { it.type })
        val photos = repository.getPhotoGalleryContentType("3").blockingGet()
        assertEquals("3" to 2, photos.id to photos.images.size)
        val events = ArrayList<TopicEvent>()
        val listener = object {
            @Subscribe
            fun on(event: TopicEvent) = events.add(event)
        }
        BusProvider.bus().register(listener)
        // Otto delivers synchronously on the posting thread, so the event is recorded before the
        // listener is unregistered.
        repository.postTopicEvent("news", true)
        BusProvider.bus().unregister(listener)
        assertEquals(listOf(TopicEvent("news", true)), events)
    }

    @Test
    fun fetchesAndRefreshesArticlesFromTheContentApi() {
        // The article is fetched from the local server, whose headline differs from the stored
        // one.
        assertEquals("Tram line extension opens to its first passengers", repository.getArticle("a1").blockingGet().headline)
        // Because io work runs on the calling thread, the refresh has already saved the served URL
        // when it returns.
        repository.refreshArticle("a1")
        assertEquals("https://news.example/news/a1-trams", stored("a1").url)
        // The server answers zz with an error status, which Retrofit surfaces as HttpException.
        repository.getArticle("zz").test().assertError(HttpException::class.java)
        repository.refreshArticle("zz")
        // The failed refresh is logged under the UpdateManager tag, and the message includes the
        // 404 status.
        assertTrue(logged("UpdateManager").any { "404" in it })
    }

    @Test
    fun instagramEmbedIsStoredOnTheArticlesContent() {
        // Loads the contents first, so the check below reads what the repository holds after the
        // embed is saved.
        repository.getArticleContent(gallery).blockingGet()
        val html = repository.getInstagramEmbed(gallery, "CastleSunrise1").blockingGet()
        assertTrue("https://www.instagram.com/p/CastleSunrise1/" in html)
        // Index 1 is the instagram content, and its html now equals the fetched embed.
        assertEquals(html, repository.getArticleContent(gallery).blockingGet()[1].html)
    }

    @Test
    fun instagramEmbedFailsWithoutAnIdOrWithoutHtml() {
        var requests = 0
        val endpoints = object : InstagramRemoteService.Endpoints {
            override fun embed(url: String, accessToken: String): Single<InstagramEmbedResponse> {
                requests++
                return Single.just(InstagramEmbedResponse(null))
            }
        }
        val embeds = InstagramEmbedRepository(endpoints, app.dbHelper, ContentTypeHelper(app.dbHelper), app.flavorConfig)
        // An empty id fails with IllegalArgumentException before any request is made.
        embeds.fetchEmbedFromDatabase("news", "a5", "").test().assertError(IllegalArgumentException::class.java)
        assertEquals(0, requests)
        // A reply with null html fails with NullPointerException.
        embeds.fetchEmbedFromDatabase("news", "a5", "x").test().assertError(NullPointerException::class.java)
    }
}
