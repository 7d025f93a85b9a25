/*
 * Exception whose message reports an article's topic key, ID, type, contents size and URL.
 */
package app.instagram

class ArticleContentException(
    topicKey: String,
    url: String?,
    articleId: Long,
    articleType: String,
    size: Int
) : Exception("[$topicKey]: articleId=$articleId, type=$articleType, contentsSize=$size, url=$url")
