/*
 * Turns a tapped tag into a topic row, with the tag name used as both its key and its name.
 */
package app.tags

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.reachplc.model.Tag
import database.MirrorDatabaseHelper
import io.reactivex.Completable

class TapTagProcessor(private val dbHelper: MirrorDatabaseHelper) {

    /** Stores the tag as an excluded topic keyed by its name, unless that topic is stored already. */
    fun process(tag: Tag): Completable = Completable.fromAction {
        val topic = ContentValues().apply {
            put("key", tag.name)
            put("name", tag.name)
            put("excluded", true)
        }
        // Nothing is written until the Completable is subscribed, and the write runs on the
        // subscriber's scheduler.
        dbHelper.writableDatabase.insertWithOnConflict("topics", null, topic, SQLiteDatabase.CONFLICT_IGNORE)
    }
}
