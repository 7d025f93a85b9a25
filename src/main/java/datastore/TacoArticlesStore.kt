/*
 * Caches each topic's full article list by topic key, with no practical row limit.
 */
package datastore

import com.reachplc.model.ArticleUi
import helpers.ArticleHelper

class TacoArticlesStore(articleHelper: ArticleHelper) :
    MemoryStore<String, List<ArticleUi>>({ articleHelper.getArticlesByTopic(it, Int.MAX_VALUE) })
