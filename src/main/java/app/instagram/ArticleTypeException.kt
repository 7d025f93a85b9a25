/*
 * Exception whose message reports an article's topic key, ID, type and URL.
 */
package app.instagram

class ArticleTypeException(
    topicKey: String,
    url: String?,
    articleId: Long,
    type: String
) : Exception("[$topicKey]: articleId=$articleId, articleType=$type, url=$url")
