/*
 * Adds or removes bookmarks through the article repository, then sets the same flag on every
 * cached copy of those articles.
 */
package app.bookmarks

import app.article.ArticleRepository
import io.reactivex.Completable

class BookmarksRepository(private val articleRepository: ArticleRepository) {

    fun addBookmarks(articleIds: List<String>): Completable = setBookmarked(articleIds, true)

    fun removeBookmarks(articleIds: List<String>): Completable = setBookmarked(articleIds, false)

    // The cached copies carry the flag too, so the next tap on a teaser toggles back.
    private fun setBookmarked(articleIds: List<String>, bookmarked: Boolean): Completable =
        articleRepository.setBookmarked(articleIds, bookmarked).andThen(Completable.fromAction {
            // Runs only after the repository write completes without error. An id found in several
            // cached lists has each of its copies changed.
            articleRepository.getAllFromCache().values.flatten()
                .filter { it.id in articleIds }
                .forEach { it.isBookmarked = bookmarked }
        })
}
