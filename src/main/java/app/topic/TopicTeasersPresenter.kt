/*
 * Shows the teasers of one topic on a TopicView and keeps them up to date. Loading starts in
 * startTopic: one trigger at once, then one more whenever a bus event reports that the taco
 * finished updating or failed to load. Each trigger loads the taco and the article teasers, lets
 * the advert controller insert adverts, and merges the new list with the previous one into a
 * RefreshResult carrying a diff. handleRefreshResult stores the taco and picks the view state. Bus
 * events arrive only between onViewAttached and onViewDetached, and stopTopic ends the load
 * pipeline and the view-event handling that startTopic began.
 */
package app.topic

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import androidx.recyclerview.widget.DiffUtil
import app.analytics.AnalyticsModule
import app.article.ArticleRepository
import app.auth.SsoEvent
import app.bookmarks.BookmarksRepository
import app.comments.CommentsCountInteractor
import app.config.DeviceConfig
import app.config.FlavorConfig
import app.config.NetworkChecker
import app.diff.TeaserDiffCallback
import app.events.ArticleReadEvent
import app.events.BookmarkUpdatedEvent
import app.extensions.letNotNull
import app.remoteconfig.RemoteConfig
import app.sso.SsoRepository
import app.tags.TapTagProcessor
import app.teaser.TeaserEvent
import app.teaser.TeaserItem
import app.teaser.TeaserStyle
import app.teaser.TeaserStylesSpec
import app.topicevents.ErrorLoadingEvent
import app.topicevents.TacoUpdatedEvent
import app.topics.TopicRepository
import app.util.RxUtil
import app.util.SchedulerProvider
import app.util.isEmpty
import com.reachplc.model.ArticleUi
import com.reachplc.model.Taco
import com.reachplc.model.Tag
import com.reachplc.shared.BusProvider
import com.squareup.otto.Subscribe
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * topicKey scopes the bus events handled below and keys the shared notifier. The commentsEnabled
 * flag only reaches the teaser builder; which articles get comment counts is decided by
 * flavorConfig and each article's own flag.
 */
class TopicTeasersPresenter(
    private val view: TopicView,
    private val topicKey: String,
    private val schedulerProvider: SchedulerProvider,
    private val ssoRepository: SsoRepository,
    private val analyticsModule: AnalyticsModule,
    private val advertController: AdvertController,
    private val tapTagProcessor: TapTagProcessor,
    private val networkChecker: NetworkChecker,
    private val newTeaserNotifierManager: NewTeaserNotifier.Manager,
    private val bookmarksRepository: BookmarksRepository,
    private val flavorConfig: FlavorConfig,
    private val deviceConfig: DeviceConfig,
    private val topicRepository: TopicRepository,
    private val articleRepository: ArticleRepository,
    private val remoteConfig: RemoteConfig,
    private val teasersCommentsCountInteractor: CommentsCountInteractor,
    private val commentsEnabled: Boolean
) {

    /**
     * Holds one-shot work such as bookmark changes, diff dispatch, tag taps and scheduled runs. It
     * is disposed only in onViewDetached, and anything a disposed CompositeDisposable is given
     * afterwards is disposed at once.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Receives 1 when a taco update ends or loading fails, and each value starts a reload. Being a
     * PublishSubject, it drops values sent while no pipeline is subscribed, for example after
     * stopTopic.
     */
    private val topicUpdatedSubject: PublishSubject<Int> = PublishSubject.create()

    private var refreshDisposable: Disposable? = null
    private var ssoDisposable: Disposable? = null
    private var eventSubscriptions: CompositeDisposable? = null
    /**
     * Last loaded taco, read by showTeaserPreview and by the scan seed; it is null until a result
     * with a taco arrives.
     */
    private var taco: Taco? = null

    /**
     * Triggers are the immediate 0 from activityStartStream plus every later 1 from the subject,
     * so subscribing loads at once and each bus trigger loads again.
     */
    private fun mergedTriggers(): Observable<Int> {
        return Observable.merge<Int>(activityStartStream(), topicUpdatedSubject)
    }

    // Emits the "activity started" intent (0) once on subscription.
    private fun activityStartStream(): Observable<Int> {
        return Observable.just(0)
    }

    private fun logIntent(intent: Int?) {
        Timber.d("[%s]Intent: %s", topicKey, intent)
    }

    /**
     * Used with switchMap, so a newer loaded result cancels the advert stream still running for
     * the older one.
     */
    private fun refreshTeasers(result: RefreshResult): Observable<RefreshResult> {
        return advertController.insertAdverts(result)
    }

    private fun updateNotifierVisibility(visible: Boolean) {
        if (visible) {
            view.showNewTeasersNotifier()
            return
        }

        view.hideNewTeasersNotifier()
    }

    /**
     * The taco is stored before rendering. The loadingState emitted at pipeline start carries a
     * null taco, so every startTopic clears it until real data arrives.
     */
    private fun handleRefreshResult(result: RefreshResult) {
        setTaco(result.taco)
        applyRefreshResult(result)
    }

    private fun propagateError(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun logRefresh(refreshResult: RefreshResult) {
        Timber.d("[%s]onRefresh: %s", topicKey, refreshResult)
    }

    /**
     * Ends the attach-time work: bus delivery, one-shot subscriptions, the pending SSO wait, the
     * notifier binding and the adverts. The refresh pipeline and the view-event subscriptions are
     * ended by stopTopic, not here.
     */
    fun onViewDetached() {
        BusProvider.bus().unregister(this)
        RxUtil.dispose(subscriptions)
        RxUtil.dispose(ssoDisposable)
        unbindNotifier()
        advertController.destroy()
    }

    private fun onBookmarkAdded() {
        postBookmarkUpdate()
        view.showBookmarkSaved(true)
    }

    fun onViewAttached() {
        topicRepository.setPending(topicKey, false)
        registerNotifier()
        BusProvider.bus().register(this)
    }

    /**
     * Copies the notifier's own visibility onto the view; nothing happens when the manager holds
     * no notifier for this topic.
     */
    fun syncVisibility() {
        currentNotifier()?.let { updateNotifierVisibility(it.isVisible()) }
    }

    /**
     * Not filtered by topicKey, so a read event from anywhere marks every on-screen teaser with
     * that article id. Each match gets a payload update instead of a full rebind.
     */
    @Subscribe
    fun onArticleReadEvent(event: ArticleReadEvent) {
        view.currentTeaserItems().forEachIndexed { index, teaserItem ->
            if (teaserItem is TeaserItem.ArticleTeaser && teaserItem.articleUi.id == event.articleId) {
                notifyArticleRead(index)
            }
        }
    }

    /**
     * Acts only on updates posted by other topics; this presenter's own postBookmarkUpdate comes
     * back here and is ignored.
     */
    @Subscribe
    fun onBookmarkUpdatedEvent(event: BookmarkUpdatedEvent) {
        if (topicKey != event.topicKey) {
            view.setDiffResult(null)
        }
    }

    /**
     * Stops the spinner and pushes a trigger, so the pipeline reloads and renders whatever the
     * repositories now return.
     */
    @Subscribe
    fun onErrorLoadingData(event: ErrorLoadingEvent) {
        if (topicKey != event.topicKey) {
            return
        }

        view.setRefreshing(false)

        topicUpdatedSubject.onNext(1)
    }

    /**
     * While the taco is still loading this only shows the spinner. When loading ends it hides the
     * spinner and triggers one reload.
     */
    @Subscribe
    fun onTacoUpdatedEvent(event: TacoUpdatedEvent) {
        if (topicKey != event.topicKey) {
            return
        }

        val showProgress = event.isLoading
        view.setRefreshing(showProgress)

        if (showProgress) {
            return
        }

        topicUpdatedSubject.onNext(1)
    }

    /**
     * Broadcasts on the bus so other topics' presenters can react to the bookmark change in
     * onBookmarkUpdatedEvent.
     */
    private fun postBookmarkUpdate() {
        BusProvider.bus().post(BookmarkUpdatedEvent.create(topicKey))
    }

    fun onViewResumed() {
        currentNotifier()?.resume()
    }

    fun onViewPaused() {
        currentNotifier()?.pause()
    }

    private fun onBookmarkRemoved() {
        postBookmarkUpdate()
        view.showBookmarkSaved(false)
    }

    private fun onBookmarkRemoveComplete() {
        onBookmarkRemoved()
    }

    private fun logRemoveBookmarkError(throwable: Throwable) {
        Timber.e(throwable)
    }

    /**
     * Disposing the old pipeline first keeps repeated startTopic calls from running two pipelines.
     * switchMapSingle drops a load still in flight when a newer trigger arrives. The 100 ms
     * debounce on the computation scheduler keeps only the last of a burst of results. scan then
     * merges it with the previous one on that thread, which is where the diff gets computed.
     * startWith sits after scan, so the loading state reaches the view first and synchronously and
     * is never merged. An error ends the pipeline until the next startTopic.
     */
    private fun startRefreshPipeline() {
        RxUtil.dispose(refreshDisposable)
        refreshDisposable = mergedTriggers()
                .doOnNext { logIntent(it) }
                .switchMapSingle { loadRefreshResult(it) }
                .switchMap { refreshTeasers(it) }
                .debounce(
                        100L,
                        TimeUnit.MILLISECONDS,
                        schedulerProvider.computation()
                )
                .compose(ObservableTransformer<RefreshResult, RefreshResult> { scanRefreshResults(it) })
                .compose(observableSchedulers<RefreshResult>())
                .startWith(RefreshResult.Factory.loadingState())
                .doOnNext { logRefresh(it) }
                .subscribe({ handleRefreshResult(it) }, { propagateError(it) })
    }

    /**
     * Toggles the bookmark of the tapped article. A signed-out user first gets the change reset at
     * that position, then the SSO prompt, and the click is kept waiting for a sign-in or
     * registration event. A signed-in user toggles based on isBookmarked as captured in the event.
     */
    private fun handleArticleClick(event: TeaserEvent) {
        if (!ssoRepository.isLoggedIn()) {
            view.notifyBookmarkChanged(event.position, null)

            val ssoRequest = analyticsModule.whenSso()
            view.showSsoPrompt(ssoRequest, event)
            RxUtil.dispose(ssoDisposable)
            ssoDisposable = ssoRepository.ssoEvents()
                    .compose(observableSchedulers<SsoEvent>())
                    .filter { isSsoResultEvent(it) }
                    .subscribe { onSsoResult(event, it) }
            return
        }

        val articleUi = event.articleUi
        if (articleUi.isBookmarked) {
            removeBookmark(articleUi)
        } else {
            addBookmark(articleUi)
        }
    }

    // The seed result is dropped so only results built from real data are emitted.
    private fun scanRefreshResults(upstream: Observable<RefreshResult>): ObservableSource<RefreshResult> {
        // The seed is built from the taco as it was when the pipeline was assembled. Its empty
        // teaser list makes the first real result take the no-diff branch of mergeRefreshResults.
        return upstream
                .scan(
                        RefreshResult.Factory.initial(taco)
                ) { previousRefreshResult, newRefreshResult ->
                    mergeRefreshResults(previousRefreshResult, newRefreshResult)
                }
                .skip(1)
    }

    /**
     * Does nothing until the view reports ready, and a loading result only shows the loading
     * state.
     */
    private fun applyRefreshResult(result: RefreshResult) {
        if (!view.isReady()) {
            return
        }
        if (result.loading) {
            view.showLoading()
            return
        }

        // An empty result does not replace the teasers shown, so they stay on screen as stale
        // content.
        if (!isEmpty(result.teaserItems) || view.currentTeaserItems().isEmpty()) {
            renderRefreshResult(result)
        }

        // Worked cases: 0 new items and 5 on screen render nothing and show stale content. 0 new
        // and 0 on screen render the empty list, then show empty when connected or no connection
        // otherwise. Any non-empty result renders and shows content.
        if (isEmpty(result.teaserItems)) {
            if (view.currentTeaserItems().isEmpty()) {
                if (networkChecker.isConnected()) {
                    view.showEmpty()
                } else {
                    view.showNoConnection()
                }
            } else {
                view.showStaleContent()
            }
        } else {
            view.showContent()
        }
    }

    fun refreshAdverts() {
        advertController.refresh()
    }

    fun reloadAdverts() {
        advertController.reload()
    }

    /**
     * The scroll percentage is read on the calling thread before the analytics call moves to io.
     * That call is not added to subscriptions, so onViewDetached does not cancel it.
     */
    private fun startScrollTracking() {
        if (!view.isVisibleToUser()) {
            Timber.d("[%s] Percentage not tracked", topicKey)
            return
        }

        val scrollPercentage = view.scrollPercentage()
        Completable.fromAction { this.trackScrollPercentage(scrollPercentage) }
                .subscribeOn(schedulerProvider.io())
                .subscribe()
    }

    /**
     * The raw percentage is logged, but analytics receives only the bucket chosen by
     * scrollDepthFor.
     */
    private fun trackScrollPercentage(percentageViewed: Int) {
        Timber.d("[%s] Percentage viewed: %s", topicKey, percentageViewed)
        analyticsModule.whenTopic().trackScrollDepth(
                topicKey,
                scrollDepthFor(percentageViewed)
        )
    }

    /**
     * ssoEvent is not read; only its arrival matters. Replaying handleArticleClick now finds the
     * user signed in and toggles using the bookmark state captured when the event was first
     * tapped.
     */
    private fun onSsoResult(event: TeaserEvent, ssoEvent: SsoEvent) {
        // The click is replayed once: a later sign-in does not toggle the bookmark again.
        RxUtil.dispose(ssoDisposable)
        view.notifyBookmarkChanged(event.position, null)
        handleArticleClick(event)
    }

    /**
     * The analytics action runs on completion before the success callback. A failure only logs, so
     * no analytics, bus post or saved message follow.
     */
    private fun addBookmark(articleUi: ArticleUi) {
        val articleId = articleUi.id

        val subscription = bookmarksRepository.addBookmarks(listOf(articleId))
                .doOnComplete(addBookmarkAction(articleId))
                .compose(completableSchedulers())
                .subscribe({ onBookmarkAddComplete() }, { logAddBookmarkError(it) })
        trackSubscription(subscription)
    }

    private fun onBookmarkAddComplete() {
        onBookmarkAdded()
    }

    private fun logAddBookmarkError(throwable: Throwable) {
        Timber.e(throwable)
    }

    private fun addBookmarkAction(articleId: String): Action {
        return Action { trackBookmarkAdded(articleId) }
    }

    /**
     * Indexes the response by article id, then walks the teasers currently on screen. Every
     * article teaser gets a payload, and ones missing from the response get 0. For example, a
     * response holding A with 12 while the screen shows A and B updates A to 12 and B to 0.
     */
    private fun updateCommentsCounts(updatedArticles: List<ArticleUi>) {
        val updatedArticlesMap = LinkedHashMap<String, ArticleUi>()
        for (article in updatedArticles) {
            updatedArticlesMap[article.id] = article
        }

        val currentItems = view.currentTeaserItems()
        for (position in currentItems.indices) {
            val item = currentItems[position]
            if (item !is TeaserItem.ArticleTeaser) {
                continue
            }

            val match = updatedArticlesMap[item.articleUi.id]
            val newCount = if (match != null) match.commentsCount else 0
            notifyCommentsCount(position, newCount)
        }
    }

    /**
     * An empty item list returns early. Otherwise the fetch is made even when no article has
     * comments enabled, and its subscription is not tracked, so onViewDetached does not cancel it.
     */
    @SuppressLint("CheckResult")
    private fun scheduleCommentCounts(items: List<TeaserItem>) {
        if (isEmpty(items)) {
            return
        }
        fetchCommentsCounts(collectCommentEnabledArticles(items))
                .compose(applySingleSchedulers<List<ArticleUi>>())
                .subscribe(Consumer { updateCommentsCounts(it) }, logCommentsCountError())
    }

    /**
     * The source is a synchronous fromIterable, so blockingGet finishes on the caller's thread
     * without waiting on any scheduler.
     */
    private fun collectCommentEnabledArticles(items: List<TeaserItem>): List<ArticleUi> {
        return commentEnabledArticles(items)
                .collect({ newArticleList() }, { obj, item -> obj.add(item) })
                .blockingGet()
    }

    /**
     * An article qualifies only when both the flavor-wide flag and the article's own
     * isCommentsEnabled are true.
     */
    private fun commentEnabledArticles(items: List<TeaserItem>): Observable<ArticleUi> {
        return Observable.fromIterable(items)
                .filter { isTeaserItem(it) }
                .cast(TeaserItem.ArticleTeaser::class.java)
                .filter { isCommentsEnabledTeaser(it) }
                .map { articleOfTeaser(it) }
    }

    private fun newArticleList(): ArrayList<ArticleUi> {
        return ArrayList()
    }

    private fun logCommentsCountError() = Consumer<Throwable> { Timber.e(it) }

    /**
     * Only the first article's URL supplies the host passed for the whole batch.
     */
    private fun fetchCommentsCounts(articleUis: List<ArticleUi>): Single<List<ArticleUi>> {
        return teasersCommentsCountInteractor.loadCommentsCounts(
                articleUis,
                Uri.parse(if (articleUis.isNotEmpty()) articleUis[0].url else "").host
        )
    }

    /**
     * Waits one second on the computation scheduler, then hands the diff to the notifier on the
     * main thread. The timer is tracked, so detaching before it fires cancels the dispatch.
     */
    private fun scheduleDiffDispatch(
        diffResult: DiffUtil.DiffResult?,
        newItems: List<TeaserItem>
    ) {
        val subscription = Completable.timer(1000L, TimeUnit.MILLISECONDS, schedulerProvider.computation())
                .observeOn(schedulerProvider.mainThread())
                .subscribe { dispatchDiff(diffResult, newItems) }
        trackSubscription(subscription)
    }

    /**
     * mergeRefreshResults gives a null diff to the first non-empty result, so that result reaches
     * here with null.
     */
    private fun dispatchDiff(
        diffResult: DiffUtil.DiffResult?,
        newTeasers: List<TeaserItem>
    ) {
        letNotNull(currentNotifier() to diffResult) { notifier, diff ->
            notifier.showNewTeasers(NewTeasersUpdate(diff, newTeasers))
        }
    }

    /**
     * Mirrors addBookmark: removal analytics runs on completion, then the bus post and the removed
     * message. Errors are only logged.
     */
    private fun removeBookmark(articleUi: ArticleUi) {
        val articleId = articleUi.id

        val subscription = bookmarksRepository.removeBookmarks(listOf(articleId))
                .doOnComplete(removeBookmarkAction(articleId))
                .compose(completableSchedulers())
                .subscribe({ onBookmarkRemoveComplete() }, { logRemoveBookmarkError(it) })
        trackSubscription(subscription)
    }

    private fun trackBookmarkAdded(articleId: String) {
        analyticsModule.whenBookmark().bookmarkAdded(articleId, topicKey)
    }

    private fun removeBookmarkAction(articleId: String): Action {
        return Action { trackBookmarkRemoved(articleId) }
    }

    private fun trackBookmarkRemoved(articleId: String) {
        analyticsModule.whenBookmark().bookmarkRemoved(articleId, topicKey)
    }

    private fun showArticleMenu(event: TeaserEvent) {
        view.showArticleMenu(event.view, event.articleUi.id)
    }

    /**
     * Opening needs a loaded taco; until one is stored the tap is only logged. A taco without a
     * name passes an empty title, and the click is tracked with the teaser's position.
     */
    private fun showTeaserPreview(event: TeaserEvent) {
        taco?.let {
            view.openArticle(event.view, event.position, topicKey, it.name ?: "")
            analyticsModule.whenTopic().trackArticleClick(topicKey, event.articleUi.id, event.position)
        } ?: Timber.i("Taco not loaded yet, just wait a little bit")
    }

    /**
     * Sends a partial-change Bundle rather than a full rebind; the count travels under this key.
     */
    private fun notifyCommentsCount(position: Int, commentsCount: Int) {
        val bundle = Bundle()
        bundle.putInt("payload_comments_count", commentsCount)
        view.notifyItemChanged(position, bundle)
    }

    /**
     * Same partial-update path as notifyCommentsCount, with a read flag instead of a count.
     */
    private fun notifyArticleRead(teaserPosition: Int) {
        val bundle = Bundle()
        bundle.putBoolean("payload_is_read", true)

        view.notifyItemChanged(teaserPosition, bundle)
    }

    /**
     * Replacing the previous set keeps repeated startTopic calls from handling each event twice.
     * Each of the four subscriptions keeps one TeaserEvent subtype, so every event reaches at most
     * one handler.
     */
    private fun subscribeToEvents() {
        RxUtil.dispose(eventSubscriptions)
        eventSubscriptions = CompositeDisposable()

        eventSubscriptions?.add(view.events()
                .filter { isTeaserViewEvent(it) }
                .subscribe { onTeaserViewEvent(it) })

        eventSubscriptions?.add(view.events()
                .filter { isArticleClickEvent(it) }
                .subscribe { onArticleClickEvent(it) })

        eventSubscriptions?.add(view.events()
                .filter { isArticleMenuEvent(it) }
                .subscribe { onArticleMenuEvent(it) })

        eventSubscriptions?.add(view.events()
                .filter { isTagTapEvent(it) }
                .subscribe { onTagTapEvent(it) })
    }

    /**
     * With the remote flag on, this expects the article to carry at least one tag and uses the
     * first. The tag is processed, the tag click is tracked, and only then is the tag page opened.
     * With the flag off, the article preview opens and a teaser click is tracked.
     */
    private fun handleTeaserTap(event: TeaserEvent) {
        if (isTapTagTeasersEnabled()) {
            val tag = event.articleUi.tags[0]
            val subscription = tapTagProcessor.process(tag)
                    .andThen(tagClickCompletable(tag))
                    .compose(schedulerProvider.completableTransformer())
                    .subscribe { openTagPage(event, tag) }
            trackSubscription(subscription)
        } else {
            showTeaserPreview(event)
            trackArticleOpened(event.articleUi.headline)
        }
    }

    private fun openTagPage(event: TeaserEvent, tag: Tag) {
        view.openTag(event.view, tag)
    }

    private fun tagClickCompletable(tag: Tag): CompletableSource {
        return Completable.fromAction { analyticsModule.whenTopic().trackTagClick(topicKey, tag.name) }
    }

    private fun trackSubscription(subscription: Disposable) {
        subscriptions.add(subscription)
    }

    private fun trackArticleOpened(headline: String) {
        analyticsModule.whenTopic().trackTeaserClick(topicKey, headline)
    }

    private fun disposeEventSubscriptions() {
        RxUtil.dispose(eventSubscriptions)
    }

    private fun isTeaserItem(item: TeaserItem): Boolean {
        return item is TeaserItem.ArticleTeaser
    }

    private fun articleOfTeaser(item: TeaserItem.ArticleTeaser): ArticleUi {
        return extractArticleUi(item)
    }

    private fun isCommentsEnabledTeaser(item: TeaserItem.ArticleTeaser): Boolean {
        return (flavorConfig.isCommentsEnabled()
                && item.articleUi.isCommentsEnabled)
    }

    private fun articleIdOf(item: TeaserItem.ArticleTeaser): String {
        return item.articleUi.id
    }

    private fun extractArticleUi(item: TeaserItem.ArticleTeaser): ArticleUi {
        return item.articleUi
    }

    /**
     * Only sign-in and registration finish the wait; other SSO events leave it open until it is
     * replaced or the view detaches.
     */
    private fun isSsoResultEvent(event: SsoEvent): Boolean {
        return event is SsoEvent.LoggedIn || event is SsoEvent.Registered
    }

    /**
     * Order: view events are handled first, then the spinner follows the repository's loading
     * state and the notifier is synced if visible. Last, the pipeline starts and emits its loading
     * state at once.
     */
    fun startTopic() {
        subscribeToEvents()
        val loading = topicRepository.isLoading(topicKey)
        view.setRefreshing(loading)
        if (view.isVisibleToUser()) {
            syncVisibility()
        }
        startRefreshPipeline()
    }

    /**
     * Scroll depth is recorded before teardown while the view still holds its scroll position. The
     * notifier, bus registration and one-shot work stay alive until onViewDetached.
     */
    fun stopTopic() {
        startScrollTracking()
        disposeEventSubscriptions()
        RxUtil.dispose(refreshDisposable)
    }

    /**
     * Runs the action on the main thread after 2 seconds; the emitted value only serves as
     * something to delay. The run is tracked, so detaching first cancels it.
     */
    fun scheduleRun(action: Action) {
        val subscription = Observable.fromCallable { RxUtil.NO_VALUE }
                .delay(2L, TimeUnit.SECONDS)
                .observeOn(schedulerProvider.mainThread())
                .subscribe { action.run() }
        trackSubscription(subscription)
    }

    /**
     * The manager keys notifiers by topicKey, so one created here outlives this presenter. It is
     * created only when missing, and the current view is then bound to it.
     */
    private fun registerNotifier() {
        if (currentNotifier() == null) {
            newTeaserNotifierManager.register(topicKey, DefaultNewTeaserNotifier(schedulerProvider))
        }
        currentNotifier()?.bind(view)
    }

    private fun unbindNotifier() {
        currentNotifier()?.unbind(view)
    }

    private fun currentNotifier(): NewTeaserNotifier? {
        return newTeaserNotifierManager.get(topicKey)
    }

    /**
     * The intent value is ignored: the first trigger (0) and the bus triggers (1) load the same
     * data.
     */
    private fun loadRefreshResult(intent: Int?): Single<RefreshResult> {
        return fetchRefreshResult()
    }

    /**
     * The zip emits only when both the taco and the teasers succeed; an error in either fails this
     * Single and so ends the pipeline.
     */
    private fun fetchRefreshResult(): Single<RefreshResult> {
        val tacoSingle = loadTaco()
        val articleSingle = loadArticleTeasers()
        return Single.zip<Taco, List<TeaserItem>, RefreshResult>(
                tacoSingle,
                articleSingle,
                BiFunction { taco, teaserItems -> RefreshResult.Factory.create(taco, teaserItems) }
        )
    }

    private fun loadTaco(): Single<Taco> {
        return topicRepository.getTaco(topicKey)
                .compose(applySingleSchedulers<Taco>())
    }

    /**
     * Teaser items are built inside flatMap, so the styling runs on the thread that delivers the
     * article list.
     */
    private fun loadArticleTeasers(): Single<List<TeaserItem>> {
        return articleRepository.getTopicArticles(topicKey)
                .flatMap { articleUis ->
                    buildTeasersFromList(articleUis)
                }
                .compose(applySingleSchedulers<List<TeaserItem>>())
    }

    private fun buildTeasersFromList(articleUis: List<ArticleUi>): Single<List<TeaserItem>> {
        return buildTeasersForArticles(articleUis, commentsEnabled)
    }

    /**
     * loading is true only when the new list is empty and the repository is still loading this
     * topic. An empty previous list yields no diff and hasNewArticles = true, even when the new
     * list is empty too. Each merged result keeps the new items, so the next merge compares
     * against them. One case follows: after a non-empty list is followed by an empty one, the next
     * non-empty list again gets no diff.
     */
    private fun mergeRefreshResults(
        currentResult: RefreshResult,
        newResult: RefreshResult
    ): RefreshResult {
        val isLoading = newResult.teaserItems.isEmpty() && topicRepository.isLoading(topicKey)
        val newTeasers = newResult.teaserItems
        val currentTeasers = currentResult.teaserItems
        return if (isEmpty(currentTeasers)) {
            RefreshResult.Factory.withDiff(
                    newResult,
                    null,
                    true,
                    isLoading
            )
        } else {
            val diffCallback = TeaserDiffCallback(
                    currentTeasers,
                    newTeasers,
                    view.diffOptions()
            )
            // DiffUtil compares the old and new teaser lists item by item with view-supplied
            // options, while areDifferent looks only at the set of article ids.
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            val areDifferent = compareArticleLists(currentTeasers, newTeasers).blockingGet()
            RefreshResult.Factory.withDiff(
                    newResult,
                    diffResult,
                    areDifferent,
                    isLoading
            )
        }
    }

    /**
     * Returns true when the sorted article ids differ. Other items are ignored, so [B, A] against
     * [A, B] gives false, while adding or removing any article gives true.
     */
    private fun compareArticleLists(
        first: List<TeaserItem>,
        second: List<TeaserItem>
    ): Single<Boolean> {
        return Single.zip<List<String>, List<String>, Boolean>(
                sortedArticleIds(first),
                sortedArticleIds(second)
        ) { firstList, secondList -> firstList == secondList }
                .map { areAlike -> !areAlike }
    }

    /**
     * Items and diff are always pushed to the view. The delayed notifier dispatch and the
     * comment-count fetch run only when the article ids changed.
     */
    private fun renderRefreshResult(refreshResult: RefreshResult) {
        val teasers = refreshResult.teaserItems
        view.setTeaserItems(teasers)
        view.setDiffResult(refreshResult.diffResult)
        if (refreshResult.hasNewArticles) {
            scheduleDiffDispatch(refreshResult.diffResult, teasers)
            scheduleCommentCounts(teasers)
        }
    }

    private fun setTaco(taco: Taco?) {
        this.taco = taco
    }

    /**
     * Ids are sorted in natural String order, so the comparison ignores positions.
     */
    private fun sortedArticleIds(teasers: List<TeaserItem>): Single<List<String>> {
        return Observable.fromIterable(teasers)
                .filter { isArticleTeaser(it) }
                .cast(TeaserItem.ArticleTeaser::class.java)
                .map { articleIdOf(it) }
                .toSortedList { first, second -> first.compareTo(second) }
    }

    private fun isArticleTeaser(item: TeaserItem): Boolean {
        return item is TeaserItem.ArticleTeaser
    }

    private fun isTapTagTeasersEnabled(): Boolean {
        return remoteConfig.getBoolean("enable_tap_tag_teasers")
    }

    private fun <T> applySingleSchedulers(): SingleTransformer<T, T> {
        return schedulerProvider.singleTransformer()
    }

    private fun completableSchedulers(): CompletableTransformer {
        return schedulerProvider.completableTransformer()
    }

    private fun <T> observableSchedulers(): ObservableTransformer<T, T> {
        return schedulerProvider.observableTransformer()
    }

    private fun isTeaserViewEvent(event: TeaserEvent): Boolean {
        return event is TeaserEvent.TeaserViewEvent
    }

    private fun onTeaserViewEvent(event: TeaserEvent) {
        showTeaserPreview(event)
    }

    private fun isArticleClickEvent(event: TeaserEvent): Boolean {
        return event is TeaserEvent.ArticleClickEvent
    }

    private fun onArticleClickEvent(event: TeaserEvent) {
        handleArticleClick(event)
    }

    private fun isArticleMenuEvent(event: TeaserEvent): Boolean {
        return event is TeaserEvent.ArticleMenuEvent
    }

    private fun onArticleMenuEvent(event: TeaserEvent) {
        showArticleMenu(event)
    }

    private fun isTagTapEvent(event: TeaserEvent): Boolean {
        return event is TeaserEvent.TagTapEvent
    }

    private fun onTagTapEvent(event: TeaserEvent) {
        handleTeaserTap(event)
    }

    /**
     * Thresholds are checked from the top and there is no 50 percent bucket: 95 maps to 90
     * percent, 60 to 25 percent, and anything below 10 to none.
     */
    private fun scrollDepthFor(percent: Int): AnalyticsModule.ScrollPercentage {
        return when {
            percent >= 100 -> AnalyticsModule.ScrollPercentage.SCROLL_100_PERCENT
            percent >= 90 -> AnalyticsModule.ScrollPercentage.SCROLL_90_PERCENT
            percent >= 75 -> AnalyticsModule.ScrollPercentage.SCROLL_75_PERCENT
            percent >= 25 -> AnalyticsModule.ScrollPercentage.SCROLL_25_PERCENT
            percent >= 10 -> AnalyticsModule.ScrollPercentage.SCROLL_10_PERCENT
            else -> AnalyticsModule.ScrollPercentage.SCROLL_NONE
        }
    }

    /**
     * Container and teaser widths come from flavorConfig on every call, and the tablet flag from
     * deviceConfig.
     */
    fun buildTeasersForArticles(
        articleUis: List<ArticleUi>,
        commentsEnabled: Boolean
    ): Single<List<TeaserItem>> {
        return buildTeasersFromWidth(
                articleUis,
                commentsEnabled,
                flavorConfig.teaserSizes().containerWidth(),
                flavorConfig.teaserSizes().teaserWidth(),
                deviceConfig.isTablet()
        )
    }

    /**
     * An immutable snapshot of one load. The constructor is private, so every instance comes from
     * the Factory below.
     */
    class RefreshResult private constructor(
        val taco: Taco?,
        val teaserItems: List<TeaserItem>,
        val diffResult: DiffUtil.DiffResult?,
        val hasNewArticles: Boolean,
        val loading: Boolean
    ) {

        /**
         * Logs the item count and the taco id rather than the items, which keeps the refresh log
         * lines short.
         */
        override fun toString(): String {
            return "RefreshResult{" +
                    "taco=" + (if (taco == null) "null" else taco.id) +
                    ", teaserItems.size=" + teaserItems.size +
                    ", diffResult=" + diffResult +
                    ", hasNewArticles=" + hasNewArticles +
                    ", isLoading=" + loading +
                    '}'
        }

        companion object Factory {

            /**
             * Keeps the source's taco and items and replaces the diff, the new-articles flag and
             * the loading flag.
             */
            fun withDiff(
                source: RefreshResult,
                diffResult: DiffUtil.DiffResult?,
                hasNewArticles: Boolean,
                loading: Boolean
            ): RefreshResult {
                return RefreshResult(
                        source.taco,
                        source.teaserItems,
                        diffResult,
                        hasNewArticles,
                        loading
                )
            }

            fun withTeaserItems(
                source: RefreshResult,
                teaserItems: List<TeaserItem>
            ): RefreshResult {
                return RefreshResult(
                        source.taco,
                        teaserItems,
                        source.diffResult,
                        source.hasNewArticles,
                        source.loading
                )
            }

            /**
             * A freshly loaded result: no diff, not marked as new and not loading;
             * mergeRefreshResults fills in the rest.
             */
            fun create(
                taco: Taco?,
                teaserItems: List<TeaserItem>
            ): RefreshResult {
                return RefreshResult(
                        taco, teaserItems, null, false, false
                )
            }

            /**
             * Seed for scan, with no items, so the first real result counts as new.
             */
            fun initial(taco: Taco?): RefreshResult {
                return create(taco, emptyList())
            }

            /**
             * Carries no taco and no items, which is why handleRefreshResult clears the stored
             * taco when the pipeline starts.
             */
            fun loadingState(): RefreshResult {
                return RefreshResult(
                        null,
                        emptyList(),
                        null,
                        false,
                        true
                )
            }

        }

    }

    companion object TeaserBuilder {

        /**
         * Teasers per row is an integer division, for example 1080 / 400 = 2; a teaser width of
         * zero throws ArithmeticException.
         */
        fun buildTeasersFromWidth(
            articleUis: List<ArticleUi>,
            commentsEnabled: Boolean,
            teasersContainerSize: Int,
            desiredTeaserWidth: Int,
            tablet: Boolean
        ): Single<List<TeaserItem>> {
            val teasersPerRow = teasersContainerSize / desiredTeaserWidth
            val spec = TeaserStyle.specFor(teasersPerRow, tablet)
            return buildTeasersFromSpec(articleUis, commentsEnabled, spec)
        }

        /**
         * The empty case returns an empty list without the trailing EmptySpace that the built
         * lists always end with.
         */
        fun buildTeasersFromSpec(
            articleUis: List<ArticleUi>,
            commentsEnabled: Boolean,
            teaserStylesSpec: TeaserStylesSpec
        ): Single<List<TeaserItem>> {
            return if (articleUis.isEmpty()) {
                Single.just<List<TeaserItem>>(emptyList())
            } else {
                Single.fromCallable(buildTeaserItemsCallable(
                        teaserStylesSpec, articleUis, commentsEnabled
                ))
            }
        }

        /**
         * Advert styles other than the placeholder throw, and the style's ordinal is handed to
         * each article teaser.
         */
        private fun buildTeaserItemsCallable(
            teaserStylesSpec: TeaserStylesSpec,
            articleUis: List<ArticleUi>,
            commentsEnabled: Boolean
        ): Callable<List<TeaserItem>> {
            return Callable {
                val patternSpec = teaserStylesSpec.pattern
                val advertPlaceholderCount =
                        patternSpec.count { it == TeaserStyle.ADVERT_PLACEHOLDER }
                // The pattern must hold at least one entry that is not a placeholder, or this
                // division by zero throws. Example: pattern [A, B, ADV, C] with 5 articles gives
                // (5 + 1) / 3 = 2.
                val patternRepetitions =
                        (articleUis.size + 1) / (patternSpec.size - advertPlaceholderCount)
                // Continuing the example: 5 + 1 * (2 + 1) = 8 styles, A B ADV C A B ADV C, and the
                // lead style at index 0 makes 9.
                val extendedPatternLength =
                        articleUis.size + advertPlaceholderCount * (patternRepetitions + 1)
                val extendedPattern = insertAdvertSlots(
                        patternSpec, extendedPatternLength
                ).apply { add(0, teaserStylesSpec.leadStyle) }
                val teasers = ArrayList<TeaserItem>(extendedPattern.size)
                var advertsAdded = 0
                // advertsAdded counts the placeholders passed so far, so index minus that count is
                // the article index. In the example, index 4 (C) maps to article 3. Indexes 6 and
                // 8 point past the 5 articles and become EmptySpace.
                extendedPattern.forEachIndexed { index, teaserStyle ->
                    teasers += when (teaserStyle) {
                        TeaserStyle.NATIVE_CONTENT_ADVERT,
                        TeaserStyle.NATIVE_INSTALL_ADVERT,
                        TeaserStyle.MPU_ADVERT -> throw IllegalArgumentException(
                                "Please use ADVERT_PLACEHOLDER in the TeaserStyles spec."
                        )
                        TeaserStyle.ADVERT_PLACEHOLDER -> {
                            advertsAdded += 1
                            TeaserItem.AdvertPlaceholder
                        }
                        TeaserStyle.EMPTY_SPACE -> TeaserItem.EmptySpace
                        else -> {
                            val nonAdvertIndex = index - advertsAdded
                            if (nonAdvertIndex in 0 until articleUis.size) {
                                TeaserItem.ArticleTeaser(
                                        articleUis[nonAdvertIndex],
                                        commentsEnabled,
                                        teaserStyle.ordinal
                                )
                            } else {
                                TeaserItem.EmptySpace
                            }
                        }
                    }
                }
                // Everything after the last article teaser is cut, leaving 6 items in the example.
                // A list with no articles becomes empty.
                val trimmedTeasers = teasers.let {
                    val indexOfLastArticle = it.indexOfLast { item -> item is TeaserItem.ArticleTeaser }
                    when {
                        indexOfLastArticle < 0 -> ArrayList()
                        else -> it.subList(0, indexOfLastArticle + 1)
                    }
                }
                // Appends one EmptySpace, so the example ends with 7 items and a list with no
                // articles ends as that single EmptySpace.
                trimmedTeasers + TeaserItem.EmptySpace
            }
        }

        // Repeats the pattern endlessly and keeps the first extendedPatternSize styles.
        private fun insertAdvertSlots(
            patternSpec: List<TeaserStyle>,
            extendedPatternSize: Int
        ): MutableList<TeaserStyle> {
            // Any prefix length works, including one longer than the pattern, because the sequence
            // restarts the pattern each time it runs out.
            return generateSequence { patternSpec }.flatten().take(extendedPatternSize).toMutableList()
        }
    }

}
