/*
 * Event payloads naming the article that was read, or the topic whose bookmarks changed.
 */
package app.events

data class ArticleReadEvent(val articleId: String)

data class BookmarkUpdatedEvent(val topicKey: String) {
    companion object {
        @JvmStatic
        fun create(topicKey: String) = BookmarkUpdatedEvent(topicKey)
    }
}
