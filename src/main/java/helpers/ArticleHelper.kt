/*
 * Maps the articles table to ArticleUi values and updates read and bookmark flags. Every query
 * orders by _id, and updates match on id, so they change the article's row in every topic.
 */
package helpers

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.util.Pair
import com.reachplc.model.ArticleUi
import com.reachplc.model.Tag
import database.MirrorDatabaseHelper
import database.number
import database.rows
import database.text

class ArticleHelper(private val dbHelper: MirrorDatabaseHelper) {

    /**
     * Tags come from the comma-separated column, so "Transport, ,Trams" drops the blank part and
     * trims the rest to Transport and Trams. A flag reads as true only when it is stored as 1.
     */
    private fun Cursor.toArticle() = ArticleUi(
        text("id")!!,
        text("headline")!!,
        text("url")!!,
        text("type")!!,
        text("tags")!!.split(',').filter { it.isNotBlank() }.map { Tag(it.trim()) },
        number("comments_enabled") == 1L,
        isBookmarked = number("bookmarked") == 1L,
        read = number("is_read") == 1L
    )

    // An article stored under several topics comes once, unless a topic's own list is asked for.
    private fun articles(where: String, args: Array<String>, groupBy: String? = "id", limit: String? = null) =
        dbHelper.readableDatabase.query("articles", null, where, args, groupBy, null, "_id", limit).rows { toArticle() }

    /**
     * Three ids give id IN (?,?,?), and the ids themselves are passed as the bound arguments.
     */
    private fun idsIn(ids: List<String>) = "id IN (${ids.joinToString(",") { "?" }})"

    private fun update(values: ContentValues, where: String, args: Array<String>) {
        dbHelper.writableDatabase.update("articles", values, where, args)
    }

    /**
     * ContentValues stores a Boolean as 1 or 0, which are the values toArticle reads back.
     */
    fun setRead(id: String, read: Boolean) =
        update(ContentValues().apply { put("is_read", read) }, "id = ?", arrayOf(id))

    fun setBookmarked(ids: List<String>, bookmarked: Boolean) =
        update(ContentValues().apply { put("bookmarked", bookmarked) }, idsIn(ids), ids.toTypedArray())

    fun getPodcastArticles(): List<ArticleUi> = articles("type = ?", arrayOf("podcast"))

    /**
     * Returns the articles found and the asked ids with no row; asking for a1 and zz finds a1 and
     * reports zz as missing.
     */
    fun getArticlesByIds(ids: List<String>): Pair<List<ArticleUi>, List<String>> {
        val found = articles(idsIn(ids), ids.toTypedArray())
        return Pair(found, ids - found.map { it.id }.toSet())
    }

    /**
     * Tries the id first and then the URL, and throws NoSuchElementException when neither matches.
     */
    fun findArticle(articleId: String, articleOwnerUrl: String): ArticleUi =
        articles("id = ?", arrayOf(articleId)).firstOrNull()
            ?: articles("url = ?", arrayOf(articleOwnerUrl)).firstOrNull()
            ?: throw NoSuchElementException("No article $articleId at $articleOwnerUrl")

    /**
     * No grouping is applied, so every row of the topic counts toward the limit; count becomes the
     * SQL LIMIT as text.
     */
    fun getArticlesByTopic(topicKey: String, count: Int): List<ArticleUi> =
        articles("topic_key = ?", arrayOf(topicKey), null, count.toString())

    /**
     * Counts distinct ids, so an article stored in two topics is counted once.
     */
    fun getArticleCount(): Int =
        DatabaseUtils.longForQuery(dbHelper.readableDatabase, "SELECT COUNT(DISTINCT id) FROM articles", null).toInt()

    /**
     * Deletes only the articles table, so contents rows stay.
     */
    fun clear() {
        dbHelper.writableDatabase.delete("articles", null, null)
    }
}
