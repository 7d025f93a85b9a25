/*
 * Drives the topic detail screen on the loaded content. It covers the rows it lists, its loading,
 * empty, offline and stale states, row, tag, bookmark and menu taps, bus events that refresh or
 * reload it, the new-articles notifier, and scroll-depth tracking.
 */
package app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.events.BookmarkUpdatedEvent
import app.teaser.TeaserItem
import app.topicevents.ErrorLoadingEvent
import app.topicevents.TacoUpdatedEvent
import com.mirror.news.ui.topic.detail.TopicDetailActivity
import com.reachplc.edinburghlive.R
import com.reachplc.shared.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.plugins.RxJavaPlugins
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/**
 * Turns teaser items into short ids so lists compare simply: article ids, "ad" for advert
 * placeholders and "space" for empty space.
 */
fun ids(items: List<TeaserItem>) = items.map {
    when (it) {
        is TeaserItem.ArticleTeaser -> it.articleUi.id
        TeaserItem.AdvertPlaceholder -> "ad"
        TeaserItem.EmptySpace -> "space"
    }
}

class TopicDetailActivityTest : AppTest() {
    private lateinit var controller: ActivityController<TopicDetailActivity>
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<ListView>(R.id.teasers)
    private val state get() = activity.findViewById<TextView>(R.id.state).text.toString()

    private fun open(key: String = "news", load: Boolean = true) {
        controller = Robolectric.buildActivity(TopicDetailActivity::class.java, TopicDetailActivity.newIntent(app, key, key)).setup()
        // The topic loads on timed work, so passing 100 ms lets the load finish; with load set to
        // false the screen stays in its loading state.
        if (load) pass(100)
    }

    /**
     * Renders a fresh row view from the adapter, so each call shows the current item state.
     */
    private fun row(position: Int): View = list.adapter.getView(position, null, list)

    private fun click(position: Int, id: Int) = row(position).findViewById<View>(id).performClick()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun addArticle(id: String) {
        // Gives only the NOT NULL columns without defaults, and the new row gets the next _id, so
        // it sorts last in news.
        db.execSQL("INSERT INTO articles (id, topic_key, headline, url, type) VALUES (?, 'news', 'New', 'u', 'article')", arrayOf(id))
        // Dropping the cached list makes the next load read the new row.
        app.articleRepository.invalidateTopic("news")
    }

    private fun started() = shadowOf(activity).nextStartedActivity

    @After
    fun close() {
        controller.destroy()
    }

    @Test
    fun showsTheTopicsRowsWithCommentCounts() {
        open()
        // The six news articles appear with an advert placeholder after the fourth and an empty
        // space at the end.
        assertEquals(listOf("a1", "a2", "a3", "a4", "ad", "a5", "a6", "space"), ids(activity.currentTeaserItems()))
        assertEquals("Tram line extension opens to passengers", row(0).findViewById<TextView>(R.id.headline).text)
        assertEquals(listOf("12 comments", "", "0 comments"), listOf(0, 2, 3).map { row(it).findViewById<TextView>(R.id.comments).text })
        assertFalse(shown(R.id.state))
    }

    @Test
    fun showsLoadingEmptyNoConnectionAndStaleStates() {
        open(load = false)
        assertEquals("Loading…", state)
        controller.destroy()
        // whats-on has no articles, so the empty message shows.
        open("whats-on")
        assertEquals("No articles in this topic yet", state)
        controller.destroy()
        // With no active network, the same empty topic shows "No connection" instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        open("whats-on")
        assertEquals("No connection", state)
        controller.destroy()
        open()
        // With the rows deleted and the cache dropped, an error event keeps the earlier list on
        // screen under a stale message.
        db.delete("articles", null, null)
        app.articleRepository.invalidateTopic("news")
        BusProvider.bus().post(ErrorLoadingEvent("news"))
        pass(100)
        assertEquals("Could not refresh: showing earlier articles", state)
        assertEquals("a1", ids(activity.currentTeaserItems())[0])
    }

    @Test
    fun aTopicThatFailsToLoadStaysOpenWithoutAnError() {
        val errors = ArrayList<Throwable>()
        // Collects any Rx error that reaches the global handler, so the empty list shows the
        // failed load raised none there.
        RxJavaPlugins.setErrorHandler { errors += it }
        // gone is not a stored topic.
        open("gone")
        assertEquals("Loading…", state)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun rowTapMarksTheArticleReadAndOpensIt() {
        open()
        // The tap opens the article URL, stores it as read, dims the headline to half opacity, and
        // logs articleClick with topic, id and position.
        row(0).performClick()
        assertEquals("https://news.example/news/a1", started().dataString)
        assertTrue(app.articleRepository.findArticle("a1", "").isRead())
        assertEquals(0.5f, row(0).findViewById<View>(R.id.headline).alpha)
        assertTrue("articleClick news a1 0" in logged("Analytics"))
    }

    @Test
    fun tagTapOpensTheArticleOrTheTagsTopic() {
        open()
        // With the tag setting off, a tag tap opens the article as a view intent.
        click(0, R.id.tag)
        assertEquals(Intent.ACTION_VIEW, started().action)
        assertTrue("teaserClick news Tram line extension opens to passengers" in logged("Analytics"))
        // With enable_tap_tag_teasers on, a tag tap opens the tag's topic and that topic is stored
        // as excluded.
        app.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putBoolean("enable_tap_tag_teasers", true).commit()
        click(0, R.id.tag)
        assertEquals("Transport", started().getStringExtra("topic_key"))
        assertTrue(app.topicRepository.getTaco("Transport").blockingGet().isExcluded)
        assertTrue("tagClick news Transport" in logged("Analytics"))
    }

    @Test
    fun bookmarkAsksToSignInThenTogglesTheBookmark() {
        val events = ArrayList<BookmarkUpdatedEvent>()
        val listener = object {
            @Subscribe
            fun on(event: BookmarkUpdatedEvent) = events.add(event)
        }
        BusProvider.bus().register(listener)
        open()
        // The first bookmark tap shows a sign-in dialog, and confirming it saves the bookmark.
        click(0, R.id.bookmark)
        assertTrue("ssoPromptShown " in logged("Analytics"))
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work that the confirmation queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.articleRepository.findArticle("a1", "").isBookmarked)
        assertEquals("Article saved", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(BookmarkUpdatedEvent("news")), events)
        // A second tap removes the bookmark.
        click(0, R.id.bookmark)
        assertFalse(app.articleRepository.findArticle("a1", "").isBookmarked)
        assertEquals("Article removed from saved", ShadowToast.getTextOfLatestToast())
        BusProvider.bus().unregister(listener)
    }

    @Test
    fun menuSharesTheArticle() {
        open()
        click(0, R.id.menu)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Choosing the first menu item sends the article URL as the share text.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        val share = started()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://news.example/news/a1", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun busEventsForThisTopicRefreshAndReload() {
        open()
        var refreshes = 0
        list.adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                refreshes++
            }
        })
        // A bookmark event from this topic does not refresh the adapter, while one from another
        // topic does.
        BusProvider.bus().post(BookmarkUpdatedEvent("news"))
        assertEquals(0, refreshes)
        BusProvider.bus().post(BookmarkUpdatedEvent("sport"))
        assertEquals(1, refreshes)
        // For this topic, true shows progress. Later, false for another topic leaves progress
        // shown, and false for this topic hides it and reloads with the new row.
        BusProvider.bus().post(TacoUpdatedEvent("news", true))
        assertTrue(shown(R.id.progress))
        addArticle("n1")
        BusProvider.bus().post(TacoUpdatedEvent("sport", false))
        pass(100)
        assertTrue(shown(R.id.progress))
        BusProvider.bus().post(TacoUpdatedEvent("news", false))
        pass(100)
        assertFalse(shown(R.id.progress))
        assertTrue("n1" in ids(activity.currentTeaserItems()))
        addArticle("n2")
        // An error event for this topic also reloads the list.
        BusProvider.bus().post(ErrorLoadingEvent("news"))
        pass(100)
        assertTrue("n2" in ids(activity.currentTeaserItems()))
    }

    @Test
    fun newArticlesShowTheNotifierUntilItHidesButNotAReorder() {
        open()
        // Lets earlier timed work settle before the order changes.
        pass(1000)
        // Moving a1 to _id 100 reorders the topic without adding an article.
        db.execSQL("UPDATE articles SET _id = 100 WHERE id = 'a1' AND topic_key = 'news'")
        app.articleRepository.invalidateTopic("news")
        BusProvider.bus().post(TacoUpdatedEvent("news", false))
        pass(1100)
        // a1 now sorts after a2, yet the notifier stays hidden because no new id appeared.
        assertEquals("a2", ids(activity.currentTeaserItems())[0])
        assertFalse(shown(R.id.new_teasers))
        addArticle("n1")
        BusProvider.bus().post(TacoUpdatedEvent("news", false))
        pass(1100)
        // A new article id shows the notifier.
        assertTrue(shown(R.id.new_teasers))
        // While the screen is paused the notifier does not hide; after resume it hides once 5
        // seconds pass.
        controller.pause()
        pass(5000)
        assertTrue(shown(R.id.new_teasers))
        controller.resume()
        pass(5000)
        assertFalse(shown(R.id.new_teasers))
    }

    @Test
    fun leavingTheScreenTracksTheScrollDepth() {
        open()
        // Idling the main looper for 100 ms lets scroll tracking run before the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Pausing and stopping the screen logs the scroll depth for the topic.
        controller.pause().stop()
        assertTrue("scrollDepth news SCROLL_25_PERCENT" in logged("Analytics"))
    }
}
