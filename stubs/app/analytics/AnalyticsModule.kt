// Stand-in: the analytics service. Each tracked event is written to the log under the tag "Analytics".
package app.analytics

import android.util.Log

class AnalyticsModule {

    enum class ScrollPercentage { SCROLL_NONE, SCROLL_10_PERCENT, SCROLL_25_PERCENT, SCROLL_75_PERCENT, SCROLL_90_PERCENT, SCROLL_100_PERCENT }

    class Tracker {
        private fun log(event: String, vararg values: Any) {
            Log.i("Analytics", "$event ${values.joinToString(" ")}")
        }

        fun trackScrollDepth(topicKey: String, percentage: ScrollPercentage) = log("scrollDepth", topicKey, percentage)

        fun trackArticleClick(topicKey: String, articleId: String, position: Int) = log("articleClick", topicKey, articleId, position)

        fun trackTagClick(topicKey: String, tagName: String) = log("tagClick", topicKey, tagName)

        fun trackTeaserClick(topicKey: String, headline: String) = log("teaserClick", topicKey, headline)

        fun bookmarkAdded(articleId: String, topicKey: String) = log("bookmarkAdded", articleId, topicKey)

        fun bookmarkRemoved(articleId: String, topicKey: String) = log("bookmarkRemoved", articleId, topicKey)

        fun promptShown() = log("ssoPromptShown")
    }

    private val tracker = Tracker()

    fun whenTopic(): Tracker = tracker

    fun whenBookmark(): Tracker = tracker

    fun whenSso(): Tracker = tracker
}
