/*
 * Reads topics from the database's topics table, and keeps an in-memory set of topic keys that are
 * currently loading.
 */
package app.topics

import com.reachplc.model.Taco
import database.MirrorDatabaseHelper
import database.number
import database.rows
import database.text
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

class TopicRepository(private val dbHelper: MirrorDatabaseHelper) {

    private val pending = ConcurrentHashMap.newKeySet<String>()

    private fun query(where: String?, args: Array<String>?): List<Taco> =
        dbHelper.readableDatabase.query("topics", null, where, args, null, null, "id").rows {
            // Each row becomes a Taco. The excluded column counts as true only when it is 1, and
            // the key column must not be null.
            Taco(number("id"), text("key")!!, text("name"), text("icon"), number("excluded") == 1L)
        }

    fun getTopics(): Single<List<Taco>> = Single.fromCallable { query(null, null) }

    /**
     * With no row for the key, first() throws and the Single fails with NoSuchElementException.
     */
    fun getTaco(key: String): Single<Taco> = Single.fromCallable { query("key = ?", arrayOf(key)).first() }

    fun setPending(key: String, pending: Boolean) {
        if (pending) this.pending.add(key) else this.pending.remove(key)
    }

    /** A topic is loading while it is pending. */
    fun isLoading(key: String): Boolean = key in pending
}
