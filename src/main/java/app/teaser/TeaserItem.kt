/*
 * The kinds of row a teaser list holds: an article teaser, or the single advert placeholder or
 * empty space.
 */
package app.teaser

import com.reachplc.model.ArticleUi

sealed class TeaserItem {
    /** style is the ordinal of its TeaserStyle. */
    data class ArticleTeaser(val articleUi: ArticleUi, val commentsEnabled: Boolean, val style: Int) : TeaserItem()

    object AdvertPlaceholder : TeaserItem()

    object EmptySpace : TeaserItem()
}
