/*
 * Identifies one article within one topic and is compared by value, which lets it serve as a cache
 * key.
 */
package keys

data class ArticleKey(val topicKey: String, val articleId: String)
