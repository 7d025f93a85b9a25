/*
 * Exception whose message names an article's missing field, with its topic key, ID and URL.
 */
package app.instagram

class MissingFieldException(
    topicKey: String,
    url: String?,
    articleId: Long,
    missingField: String
) : Exception("[$topicKey]: articleId=$articleId, missingField=$missingField, url=$url")
