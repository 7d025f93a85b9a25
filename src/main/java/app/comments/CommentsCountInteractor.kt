/*
 * Loads comment counts for many articles in a single request.
 */
package app.comments

import com.reachplc.model.ArticleUi
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

class CommentsCountInteractor(private val endpoints: Endpoints) {

    /**
     * For articles a, b and c the request sends ids=a,b,c. An answer of {a: 3, c: 0} gives back a
     * and c with those counts, and b keeps its old count.
     */
    interface Endpoints {
        /** Answers a count per article id that it knows. */
        @GET("comments/counts")
        fun counts(@Query("host") host: String?, @Query("ids") ids: String): Single<Map<String, Int>>
    }

    /** Gives the articles that the answer names, each with its count set. */
    fun loadCommentsCounts(articles: List<ArticleUi>, host: String?): Single<List<ArticleUi>> =
        endpoints.counts(host, articles.joinToString(",") { it.id }).map { counts ->
            articles.filter { it.id in counts }.onEach { it.commentsCount = counts.getValue(it.id) }
        }
}
