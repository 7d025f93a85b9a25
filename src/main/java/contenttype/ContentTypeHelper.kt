/*
 * Reads rows of the contents table as Content values and writes fetched Instagram embed html back
 * onto matching rows. The shared query sorts by _id, so every list comes in insertion order.
 */
package contenttype

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.reachplc.model.Content
import database.MirrorDatabaseHelper
import database.rows
import database.text

/** The contents that match, in stored order. */
internal fun MirrorDatabaseHelper.contents(where: String, vararg args: String): List<Content> =
    readableDatabase.query("contents", null, where, args, null, null, "_id").rows {
        // The !! casts rest on the schema's NOT NULL columns; html is the only nullable column.
        Content(text("_id")!!, text("type")!!, text("value")!!, text("html"))
    }

class ContentTypeHelper(private val dbHelper: MirrorDatabaseHelper) {

    fun getContents(articleId: String, topicKey: String, parentId: String): List<Content> =
        dbHelper.contents("article_id = ? AND topic_key = ? AND parent_id = ?", articleId, topicKey, parentId)

    /**
     * This writes through the caller's database handle. Every instagram row of this article and
     * topic whose value equals the id gets the html, and when no row matches, nothing changes.
     */
    fun saveInstagramEmbed(db: SQLiteDatabase, topicKey: String, articleId: String, instagramId: String, html: String) {
        db.update(
            "contents", ContentValues().apply { put("html", html) },
            "topic_key = ? AND article_id = ? AND type = ? AND value = ?",
            arrayOf(topicKey, articleId, "instagram", instagramId)
        )
    }

    companion object {
        /** The parent id of an article's top-level contents. */
        const val TOP_LEVEL = ""
    }
}
