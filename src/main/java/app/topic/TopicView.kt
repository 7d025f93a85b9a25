/*
 * What a topic presenter may ask of its screen: its teaser list and diff rules, its UI states, the
 * new-teasers notice, navigation and prompts.
 */
package app.topic

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DiffUtil
import app.analytics.AnalyticsModule
import app.diff.TeaserDiffCallback
import app.teaser.TeaserEvent
import app.teaser.TeaserItem
import com.reachplc.model.Tag
import io.reactivex.Observable

interface TopicView {
    fun isReady(): Boolean

    fun isVisibleToUser(): Boolean

    /**
     * Every tap on a teaser control arrives here as a TeaserEvent.
     */
    fun events(): Observable<TeaserEvent>

    fun currentTeaserItems(): List<TeaserItem>

    fun setTeaserItems(teaserItems: List<TeaserItem>)

    fun setDiffResult(diffResult: DiffUtil.DiffResult?)

    fun diffOptions(): TeaserDiffCallback.Options

    /**
     * TopicDetailActivity reads the keys payload_is_read and payload_comments_count from this
     * bundle.
     */
    fun notifyItemChanged(position: Int, payload: Bundle)

    fun notifyBookmarkChanged(position: Int, payload: Any?)

    fun setRefreshing(refreshing: Boolean)

    fun showLoading()

    fun showEmpty()

    fun showNoConnection()

    fun showStaleContent()

    fun showContent()

    fun showNewTeasersNotifier()

    fun hideNewTeasersNotifier()

    /** How far down the list the user has seen, 0 to 100. */
    fun scrollPercentage(): Int

    /**
     * position indexes the current teaser list; TopicDetailActivity ignores a position that does
     * not hold an article teaser.
     */
    fun openArticle(view: View, position: Int, topicKey: String, topicName: String)

    fun openTag(view: View, tag: Tag)

    fun showArticleMenu(view: View, articleId: String)

    fun showSsoPrompt(tracker: AnalyticsModule.Tracker, event: TeaserEvent)

    fun showBookmarkSaved(saved: Boolean)
}
