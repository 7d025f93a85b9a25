/*
 * Tracks whether the new-articles notice is showing for one topic view, and hides it when a timer
 * runs out. bind and unbind attach and detach the view. pause stops the timer, and resume restarts
 * a full countdown while the notice is still showing.
 */
package app.topic

import app.util.RxUtil
import app.util.SchedulerProvider
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/** Shows the bound view's new-articles notifier and hides it HIDE_AFTER_SECONDS later. */
class DefaultNewTeaserNotifier(private val schedulerProvider: SchedulerProvider) : NewTeaserNotifier {

    private var view: TopicView? = null
    private var visible = false
    private var hideTimer: Disposable? = null

    override fun bind(view: TopicView) {
        this.view = view
    }

    override fun unbind(view: TopicView) {
        // An unbind from a view that has already been replaced is ignored, so it cannot stop the
        // newer view's timer.
        if (this.view === view) {
            pause()
            this.view = null
        }
    }

    override fun isVisible(): Boolean = visible

    override fun pause() {
        RxUtil.dispose(hideTimer)
    }

    override fun resume() {
        if (visible) startHideTimer()
    }

    override fun showNewTeasers(update: NewTeasersUpdate) {
        visible = true
        view?.showNewTeasersNotifier()
        startHideTimer()
    }

    private fun startHideTimer() {
        pause()
        // The timer counts on the computation scheduler and hides the notice on the main thread,
        // since that step changes views.
        hideTimer = Completable.timer(HIDE_AFTER_SECONDS, TimeUnit.SECONDS, schedulerProvider.computation())
            .observeOn(schedulerProvider.mainThread())
            .subscribe {
                visible = false
                view?.hideNewTeasersNotifier()
            }
    }

    companion object {
        const val HIDE_AFTER_SECONDS = 4L
    }
}
