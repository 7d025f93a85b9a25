/*
 * Creates the SQLite schema on first open and adds Cursor helpers that every reader uses to fetch
 * columns by name.
 */
package database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Topics in their stored order, the articles of each topic (one row per topic an article is in) and
 * the articles' contents; top-level contents have an empty parent_id, child contents their parent's _id.
 */
class MirrorDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "mirror.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Because key is UNIQUE, inserting a second topic with the same key fails; excluded stores
        // 0 or 1.
        db.execSQL("CREATE TABLE topics (id INTEGER PRIMARY KEY, key TEXT NOT NULL UNIQUE, name TEXT, icon TEXT, excluded INTEGER NOT NULL DEFAULT 0)")
        // _id is the row id and the sort order of all reads, while id is the article's own id and
        // repeats once per topic. tags holds a comma-separated list and is empty by default.
        db.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY, id TEXT NOT NULL, topic_key TEXT NOT NULL, headline TEXT NOT NULL, url TEXT NOT NULL, type TEXT NOT NULL, tags TEXT NOT NULL DEFAULT '', comments_enabled INTEGER NOT NULL DEFAULT 0, is_read INTEGER NOT NULL DEFAULT 0, bookmarked INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE contents (_id INTEGER PRIMARY KEY, topic_key TEXT NOT NULL, article_id TEXT NOT NULL, parent_id TEXT NOT NULL DEFAULT '', type TEXT NOT NULL, value TEXT NOT NULL, html TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}

/**
 * Maps each remaining row in cursor order and stops when moveToNext returns false; use closes the
 * cursor even if map throws.
 */
fun <T : Any> Cursor.rows(map: Cursor.() -> T): List<T> = use { generateSequence { if (moveToNext()) map() else null }.toList() }

/**
 * getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not return.
 */
fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))

fun Cursor.number(column: String): Long = getLong(getColumnIndexOrThrow(column))
