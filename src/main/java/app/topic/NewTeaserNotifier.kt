/*
 * Declares the new-articles notice that a topic screen drives, and a registry that keeps one
 * notice per topic key.
 */
package app.topic

import androidx.recyclerview.widget.DiffUtil
import app.teaser.TeaserItem

interface NewTeaserNotifier {
    fun bind(view: TopicView)

    fun unbind(view: TopicView)

    fun isVisible(): Boolean

    fun pause()

    fun resume()

    fun showNewTeasers(update: NewTeasersUpdate)

    /** One notifier per topic key. */
    class Manager {
        private val notifiers = HashMap<String, NewTeaserNotifier>()

        fun register(key: String, notifier: NewTeaserNotifier) {
            // Registering a key again replaces its notifier; get gives null for a key that was
            // never registered.
            notifiers[key] = notifier
        }

        fun get(key: String): NewTeaserNotifier? = notifiers[key]
    }
}

data class NewTeasersUpdate(val diffResult: DiffUtil.DiffResult, val teaserItems: List<TeaserItem>)
