package contenttype

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.reachplc.model.Content
import xa.MirrorDatabaseHelper
import xa.rows
import xa.text

internal fun Cursor.toContent() = Content(text("_id")!!, text("type")!!, text("value")!!, text("html"))

class ContentTypeHelper(private val dbHelper: MirrorDatabaseHelper) {

    fun getContents(articleId: String, topicKey: String, parentId: String): List<Content> =
        dbHelper.readableDatabase.query(
            "contents", null, "article_id = ? AND topic_key = ? AND parent_id = ?",
            arrayOf(articleId, topicKey, parentId), null, null, "_id"
        ).rows { toContent() }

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
