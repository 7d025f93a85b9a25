/*
 * Tells DiffUtil how two teaser lists line up. Article teasers match by article id and are
 * compared field by field on what they show. The singleton placeholder and spacer match only
 * themselves.
 */
package app.diff

import androidx.recyclerview.widget.DiffUtil
import app.teaser.TeaserItem

class TeaserDiffCallback(
    private val oldItems: List<TeaserItem>,
    private val newItems: List<TeaserItem>,
    private val options: Options
) : DiffUtil.Callback() {

    data class Options(val compareCommentsCount: Boolean)

    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    // Placeholders and spacers are objects, so the same kind is the same item.
    override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val old = oldItems[oldPosition]
        val new = newItems[newPosition]
        // Two article teasers with the same id are the same item even if their style changed;
        // areContentsTheSame then decides whether the row is rebound.
        return if (old is TeaserItem.ArticleTeaser && new is TeaserItem.ArticleTeaser) {
            old.articleUi.id == new.articleUi.id
        } else {
            old === new
        }
    }

    override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
        val old = oldItems[oldPosition]
        val new = newItems[newPosition]
        if (old !is TeaserItem.ArticleTeaser || new !is TeaserItem.ArticleTeaser) {
            return old === new
        }
        val a = old.articleUi
        val b = new.articleUi
        // Comment counts are compared only when the options ask. With compareCommentsCount false,
        // a count going from 2 to 5 on its own leaves the item unchanged.
        return old.style == new.style && old.commentsEnabled == new.commentsEnabled &&
            a.headline == b.headline && a.url == b.url && a.tags == b.tags &&
            a.isRead() == b.isRead() && a.isBookmarked == b.isBookmarked &&
            (!options.compareCommentsCount || a.commentsCount == b.commentsCount)
    }
}
