/*
 * Value holder pairing a topic key and article ID with an ArticleTableId.
 */
package app.instagram

import keys.ArticleTableId

data class RemoteContentProcessorInput(
    val topicKey: String,
    val articleId: String,
    val articleTableId: ArticleTableId
)
