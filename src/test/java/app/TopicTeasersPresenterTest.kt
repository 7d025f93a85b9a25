/*
 * Tests how TopicTeasersPresenter lays out teasers, from a style spec or from screen and teaser
 * widths, and which scroll-depth bucket it reports when a topic stops. The layout tests call the
 * presenter's static builders directly. The scroll test builds a full presenter from AppTest's
 * dependencies with a proxy view, then reads the tracked event back from the log.
 */
package app

import app.teaser.TeaserItem
import app.teaser.TeaserStyle
import app.teaser.TeaserStylesSpec
import app.topic.AdvertController
import app.topic.TopicTeasersPresenter
import app.topic.TopicView
import com.reachplc.model.ArticleUi
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test

class TopicTeasersPresenterTest : AppTest() {
    /**
     * Articles with ids a0 to a(count-1), otherwise alike.
     */
    private fun articles(count: Int) = (0 until count).map { ArticleUi("a$it", "a$it", "u", "article", emptyList(), true) }

    @Test
    fun teasersLeadThenRepeatThePatternWithPlaceholdersAndEndInOneSpace() {
        val spec = TeaserStylesSpec(TeaserStyle.HERO, listOf(TeaserStyle.STANDARD, TeaserStyle.COMPACT, TeaserStyle.ADVERT_PLACEHOLDER))
        val teasers = TopicTeasersPresenter.buildTeasersFromSpec(articles(5), true, spec).blockingGet()
        // a0 takes the HERO lead, then the STANDARD, COMPACT, placeholder pattern repeats: a1, a2,
        // ad, then a3, a4. The list closes with one space once the articles run out.
        assertEquals(listOf("a0", "a1", "a2", "ad", "a3", "a4", "space"), ids(teasers))
        assertEquals(TeaserStyle.HERO.ordinal, (teasers[0] as TeaserItem.ArticleTeaser).style)
        // No articles give no teasers at all, not even the closing space.
        assertEquals(emptyList<TeaserItem>(), TopicTeasersPresenter.buildTeasersFromSpec(emptyList(), true, spec).blockingGet())
        // MPU_ADVERT inside the pattern is refused with IllegalArgumentException.
        TopicTeasersPresenter.buildTeasersFromSpec(articles(1), true, TeaserStylesSpec(TeaserStyle.HERO, listOf(TeaserStyle.MPU_ADVERT)))
            .test().assertError(IllegalArgumentException::class.java)
    }

    @Test
    fun teasersPerRowComeFromTheWidths() {
        // 1080 / 320 gives 3 per row, so a phone's pattern holds 9 article styles before its placeholder.
        val teasers = TopicTeasersPresenter.buildTeasersFromWidth(articles(12), true, 1080, 320, false).blockingGet()
        // With the lead at index 0 and nine articles at 1 to 9, the first placeholder lands at
        // index 10.
        assertEquals(10, ids(teasers).indexOf("ad"))
    }

    private fun scrollDepthAt(percent: Int): String {
        // The proxy answers as a view visible to the user and scrolled to percent; every other
        // method returns null.
        val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TopicView::class.java)) { _, method, _ ->
            when (method.name) {
                "isVisibleToUser" -> true
                "scrollPercentage" -> percent
                else -> null
            }
        } as TopicView
        with(app) {
            TopicTeasersPresenter(
                view, "news", schedulerProvider, ssoRepository, analyticsModule, AdvertController(), tapTagProcessor,
                networkChecker, newTeaserNotifierManager, bookmarksRepository, flavorConfig, deviceConfig, topicRepository,
                articleRepository, remoteConfig, commentsCountInteractor, true
            )
        }.stopTopic()
        // The test expects stopTopic to track the scroll depth, and the bucket name is the last
        // space-separated word of the newest Analytics line.
        return logged("Analytics").last().substringAfterLast(' ')
    }

    @Test
    fun scrollDepthRoundsDownToItsBucket() {
        // Each percent falls to the highest bucket at or below it: 80 to 75, 50 to 25, 9 to none.
        assertEquals(
            listOf("SCROLL_100_PERCENT", "SCROLL_90_PERCENT", "SCROLL_75_PERCENT", "SCROLL_25_PERCENT", "SCROLL_10_PERCENT", "SCROLL_NONE"),
            listOf(100, 90, 80, 50, 10, 9).map(::scrollDepthAt)
        )
    }
}
