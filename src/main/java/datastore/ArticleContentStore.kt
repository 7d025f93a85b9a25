/*
 * Caches each article's top-level contents per topic and article, reading them from the database
 * on first request.
 */
package datastore

import com.reachplc.model.Content
import contenttype.ContentTypeHelper
import keys.ArticleKey

class ArticleContentStore(contentTypeHelper: ContentTypeHelper) : MemoryStore<ArticleKey, List<Content>>({
    contentTypeHelper.getContents(it.articleId, it.topicKey, ContentTypeHelper.TOP_LEVEL)
})
