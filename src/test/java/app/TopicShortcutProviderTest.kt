/*
 * Checks that the app publishes topic shortcuts to ShortcutManager and that the shortcut provider
 * fails on a bad icon code. Both tests change the topics table through the AppTest database, and
 * the provider getter builds a fresh TopicShortcutProvider on every read, so each call sees the
 * current rows.
 */
package app

import android.content.pm.ShortcutManager
import app.shortcut.TopicShortcutProvider
import com.mirror.news.ui.topic.detail.TopicDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import shortcuts.ShortcutItem

class TopicShortcutProviderTest : AppTest() {
    private val provider get() = TopicShortcutProvider(app, app.topicRepository)

    @Test
    fun publishesUpToFourTopicsAfterTheFirstThatAreNotExcluded() {
        (1..3).forEach { db.execSQL("INSERT INTO topics (key, name) VALUES (?, ?)", arrayOf("t$it", "Topic $it")) }
        app.publishShortcuts()
        // Sorting by id keeps the check independent of the order ShortcutManager returns the
        // shortcuts in.
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.id }
        assertEquals(listOf("sport", "t1", "t2", "whats-on"), shortcuts.map { it.id })
        assertEquals(listOf("Sport", "Topic 1", "Topic 2", "What's On"), shortcuts.map { it.shortLabel })
        shortcuts.forEach {
            assertEquals("shortcut", it.intent!!.action)
            assertEquals(it.id, it.intent!!.getStringExtra("topic_key"))
            assertEquals(TopicDetailActivity::class.java.name, it.intent!!.component!!.className)
        }
        provider.getShortcuts().blockingGet().forEach {
            val bitmap = (it.icon as ShortcutItem.Icon.BitmapIcon).bitmap
            // Every icon needs at least one pixel other than 0 (fully transparent), so a blank
            // bitmap fails.
            assertTrue((0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) != 0 } })
        }
    }

    @Test
    fun anIconCodeThatIsNotHexFails() {
        // 'zz' is not hexadecimal, so the stream is expected to end in a NumberFormatException
        // rather than emit shortcuts.
        db.execSQL("UPDATE topics SET icon = 'zz' WHERE key = 'sport'")
        provider.getShortcuts().test().assertError(NumberFormatException::class.java)
    }
}
