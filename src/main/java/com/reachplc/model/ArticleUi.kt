/*
 * Holds one article teaser's data; the comment count, bookmark flag and read flag are mutable, so
 * a held instance can change after it is built.
 */
package com.reachplc.model

class ArticleUi(
    val id: String,
    val headline: String,
    val url: String,
    val type: String,
    val tags: List<Tag>,
    val isCommentsEnabled: Boolean,
    var commentsCount: Int = 0,
    var isBookmarked: Boolean = false,
    private var read: Boolean = false
) {
    fun isRead(): Boolean = read

    fun setRead(read: Boolean) {
        this.read = read
    }
}
