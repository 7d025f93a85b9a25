/*
 * Shows one topic's teasers in a ListView and implements TopicView for TopicTeasersPresenter,
 * which onCreate builds from the application's shared services. Lifecycle calls go to the
 * presenter in pairs: attach and detach, start and stop topic, resume and pause. The presenter
 * sets a teaser list and then asks for a redraw, and every tap in a row reaches it through the
 * events subject.
 */
package com.mirror.news.ui.topic.detail

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.recyclerview.widget.DiffUtil
import app.NewsApplication
import app.analytics.AnalyticsModule
import app.diff.TeaserDiffCallback
import app.teaser.TeaserEvent
import app.teaser.TeaserItem
import app.topic.AdvertController
import app.topic.TopicTeasersPresenter
import app.topic.TopicView
import com.reachplc.edinburghlive.R
import com.reachplc.model.ArticleUi
import com.reachplc.model.Tag
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** A topic's teasers in a list, driven by TopicTeasersPresenter. */
class TopicDetailActivity : Activity(), TopicView {

    /**
     * Cast on every access, so the activity must run inside NewsApplication.
     */
    private val app get() = application as NewsApplication
    /**
     * Taps from all rows go to this one subject. A PublishSubject delivers only to those already
     * subscribed, so taps made before the presenter subscribes are lost.
     */
    private val events = PublishSubject.create<TeaserEvent>()
    private val adapter = TeaserAdapter()
    /**
     * Starts empty, so no rows show until the presenter's first setTeaserItems followed by a
     * redraw.
     */
    private var teaserItems: List<TeaserItem> = emptyList()
    private var visibleToUser = false
    private lateinit var presenter: TopicTeasersPresenter
    private lateinit var list: ListView
    private lateinit var state: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_detail)
        title = intent.getStringExtra(EXTRA_TOPIC_NAME)
        list = findViewById(R.id.teasers)
        state = findViewById(R.id.state)
        list.adapter = adapter
        // The topic key extra must be present, which newIntent ensures.
        presenter = with(app) {
            TopicTeasersPresenter(
                this@TopicDetailActivity, intent.getStringExtra(EXTRA_TOPIC_KEY)!!, schedulerProvider, ssoRepository,
                analyticsModule, AdvertController(), tapTagProcessor, networkChecker, newTeaserNotifierManager,
                bookmarksRepository, flavorConfig, deviceConfig, topicRepository, articleRepository, remoteConfig,
                commentsCountInteractor, flavorConfig.isCommentsEnabled()
            )
        }
        presenter.onViewAttached()
    }

    override fun onStart() {
        super.onStart()
        // Set before startTopic so the presenter sees the screen as visible when the topic starts.
        visibleToUser = true
        presenter.startTopic()
    }

    override fun onResume() {
        super.onResume()
        presenter.onViewResumed()
    }

    override fun onPause() {
        presenter.onViewPaused()
        super.onPause()
    }

    // The topic stops while still visible, so its scroll depth is tracked.
    override fun onStop() {
        presenter.stopTopic()
        visibleToUser = false
        super.onStop()
    }

    override fun onDestroy() {
        presenter.onViewDetached()
        super.onDestroy()
    }

    /**
     * Stays true until the activity is destroyed, including while it is stopped.
     */
    override fun isReady(): Boolean = !isDestroyed

    override fun isVisibleToUser(): Boolean = visibleToUser

    override fun events(): Observable<TeaserEvent> = events

    override fun currentTeaserItems(): List<TeaserItem> = teaserItems

    override fun setTeaserItems(teaserItems: List<TeaserItem>) {
        this.teaserItems = teaserItems
    }

    /**
     * The diff result is not used; the whole list is redrawn from teaserItems.
     */
    override fun setDiffResult(diffResult: DiffUtil.DiffResult?) = adapter.notifyDataSetChanged()

    /**
     * Comment counts take part in item comparison only when this build has comments enabled.
     */
    override fun diffOptions() = TeaserDiffCallback.Options(app.flavorConfig.isCommentsEnabled())

    override fun notifyItemChanged(position: Int, payload: Bundle) {
        // A position past the end of the list, or one holding a placeholder, is ignored.
        val article = articleAt(position) ?: return
        // The payload changes the article object in place. payload_is_read set to true marks it
        // read, while false leaves it alone. payload_comments_count, when present, sets the count,
        // for example to 7.
        if (payload.getBoolean("payload_is_read")) article.setRead(true)
        if (payload.containsKey("payload_comments_count")) article.commentsCount = payload.getInt("payload_comments_count")
        adapter.notifyDataSetChanged()
    }

    /**
     * Bookmark state is read from the article on redraw, so the payload is ignored.
     */
    override fun notifyBookmarkChanged(position: Int, payload: Any?) = adapter.notifyDataSetChanged()

    override fun setRefreshing(refreshing: Boolean) = show(R.id.progress, refreshing)

    override fun showLoading() = showState(R.string.state_loading)

    override fun showEmpty() = showState(R.string.state_empty)

    override fun showNoConnection() = showState(R.string.state_no_connection)

    override fun showStaleContent() = showState(R.string.state_stale)

    override fun showContent() = showState(null)

    override fun showNewTeasersNotifier() = show(R.id.new_teasers, true)

    override fun hideNewTeasersNotifier() = show(R.id.new_teasers, false)

    /**
     * Counts rows up to and including the last visible one. With 20 items and row 9 last visible,
     * (9 + 1) * 100 / 20 = 50. Integer division rounds down, and an empty list gives 0 instead of
     * dividing by zero.
     */
    override fun scrollPercentage(): Int =
        if (teaserItems.isEmpty()) 0 else (list.lastVisiblePosition + 1) * 100 / teaserItems.size

    /**
     * Marks the article read and opens its URL in whatever app views it; the result of the read
     * call is not observed.
     */
    override fun openArticle(view: View, position: Int, topicKey: String, topicName: String) {
        val article = articleAt(position) ?: return
        app.articleRepository.markAsRead(article.id).subscribe()
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(article.url)))
    }

    /**
     * A tag opens another topic screen, keyed and titled by the tag's name.
     */
    override fun openTag(view: View, tag: Tag) = startActivity(newIntent(this, tag.name, tag.name))

    override fun showArticleMenu(view: View, articleId: String) {
        // The id must belong to a current article teaser, or first throws NoSuchElementException.
        val article = teaserItems.filterIsInstance<TeaserItem.ArticleTeaser>().first { it.articleUi.id == articleId }
        PopupMenu(this, view).apply {
            menu.add(R.string.share)
            setOnMenuItemClickListener {
                startActivity(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, article.articleUi.url))
                true
            }
            show()
        }
    }

    override fun showSsoPrompt(tracker: AnalyticsModule.Tracker, event: TeaserEvent) {
        // Records the prompt as shown before the dialog opens. Sign in calls the shared SSO
        // repository's logIn, and cancel just closes the dialog.
        tracker.promptShown()
        AlertDialog.Builder(this)
            .setMessage(R.string.sso_prompt)
            .setPositiveButton(R.string.sign_in) { _, _ -> app.ssoRepository.logIn() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun showBookmarkSaved(saved: Boolean) =
        Toast.makeText(this, if (saved) R.string.bookmark_saved else R.string.bookmark_removed, Toast.LENGTH_SHORT).show()

    /**
     * Null for a position outside the list or for a row that is not an article.
     */
    private fun articleAt(position: Int) = (teaserItems.getOrNull(position) as? TeaserItem.ArticleTeaser)?.articleUi

    private fun show(id: Int, shown: Boolean) {
        findViewById<View>(id).visibility = if (shown) View.VISIBLE else View.GONE
    }

    /**
     * A null resource id clears and hides the state text; any other id shows that string.
     */
    private fun showState(text: Int?) {
        state.text = text?.let(::getString)
        show(R.id.state, text != null)
    }

    private inner class TeaserAdapter : BaseAdapter() {
        override fun getCount() = teaserItems.size

        override fun getItem(position: Int) = teaserItems[position]

        override fun getItemId(position: Int) = position.toLong()

        /**
         * Three view types keep recycled rows apart: 0 for an article, 1 for the advert
         * placeholder, 2 for empty space.
         */
        override fun getViewTypeCount() = 3

        /**
         * The when is exhaustive over the sealed class, so a new TeaserItem kind needs a type here
         * and a larger getViewTypeCount.
         */
        override fun getItemViewType(position: Int) = when (teaserItems[position]) {
            is TeaserItem.ArticleTeaser -> 0
            TeaserItem.AdvertPlaceholder -> 1
            TeaserItem.EmptySpace -> 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = teaserItems[position]
            // Placeholder and spacer rows are plain colored views of a fixed height. A recycled
            // one is returned as it is, which works because the view types keep the two apart.
            if (item !is TeaserItem.ArticleTeaser) {
                val placeholder = item == TeaserItem.AdvertPlaceholder
                return convertView ?: View(parent.context).apply {
                    val height = if (placeholder) R.dimen.advert_placeholder_height else R.dimen.empty_space_height
                    layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(height))
                    setBackgroundResource(if (placeholder) R.color.advertPlaceholder else R.color.emptySpace)
                }
            }
            val row = convertView ?: layoutInflater.inflate(R.layout.item_teaser, parent, false)
            bind(row, position, item)
            return row
        }

        private fun bind(row: View, position: Int, teaser: TeaserItem.ArticleTeaser) {
            val article = teaser.articleUi
            // Listeners are set again on each bind, replacing those left from the row's previous
            // position, so a tap always reports this position and this article.
            fun emit(view: View, event: (Int, ArticleUi, View) -> TeaserEvent) = view.setOnClickListener {
                events.onNext(event(position, article, it))
            }
            row.findViewById<TextView>(R.id.headline).apply {
                text = article.headline
                // Read articles show their headline at half opacity.
                alpha = if (article.isRead()) 0.5f else 1f
            }
            // Only the first tag is shown, and a tap on it reports this article rather than the
            // tag.
            row.findViewById<TextView>(R.id.tag).text = article.tags.firstOrNull()?.name
            row.findViewById<TextView>(R.id.comments).text =
                if (teaser.commentsEnabled && article.isCommentsEnabled) getString(R.string.comments_count, article.commentsCount) else ""
            // Any checked change made by the toggle itself is overwritten from isBookmarked on
            // each redraw.
            row.findViewById<ToggleButton>(R.id.bookmark).isChecked = article.isBookmarked
            emit(row, TeaserEvent::TeaserViewEvent)
            emit(row.findViewById(R.id.tag), TeaserEvent::TagTapEvent)
            // The bookmark toggle only emits an event; the saved state comes from the article on
            // the next redraw.
            emit(row.findViewById(R.id.bookmark), TeaserEvent::ArticleClickEvent)
            emit(row.findViewById(R.id.menu), TeaserEvent::ArticleMenuEvent)
        }
    }

    companion object {
        private const val EXTRA_TOPIC_KEY = "topic_key"
        private const val EXTRA_TOPIC_NAME = "topic_name"

        /**
         * The name becomes the screen title and may be null; the key is what onCreate requires.
         */
        @JvmStatic
        fun newIntent(context: Context, topicKey: String, topicName: String?): Intent =
            Intent(context, TopicDetailActivity::class.java)
                .putExtra(EXTRA_TOPIC_KEY, topicKey)
                .putExtra(EXTRA_TOPIC_NAME, topicName)
    }
}
