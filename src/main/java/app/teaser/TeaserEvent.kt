/*
 * Click events from a teaser row, each carrying the position, the article and the view that was
 * tapped; the subclass tells which control was hit.
 */
package app.teaser

import android.view.View
import com.reachplc.model.ArticleUi

sealed class TeaserEvent(val position: Int, val articleUi: ArticleUi, val view: View) {
    /** The teaser's row was tapped. */
    class TeaserViewEvent(position: Int, articleUi: ArticleUi, view: View) : TeaserEvent(position, articleUi, view)

    /** The bookmark button was tapped. */
    class ArticleClickEvent(position: Int, articleUi: ArticleUi, view: View) : TeaserEvent(position, articleUi, view)

    /**
     * Sent by the row's menu control.
     */
    class ArticleMenuEvent(position: Int, articleUi: ArticleUi, view: View) : TeaserEvent(position, articleUi, view)

    /**
     * Sent by the row's tag label.
     */
    class TagTapEvent(position: Int, articleUi: ArticleUi, view: View) : TeaserEvent(position, articleUi, view)
}
