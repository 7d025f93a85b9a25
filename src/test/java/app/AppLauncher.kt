/*
 * Works as a command-line probe rather than an assertion test. It loads content SQL into the app
 * database, publishes shortcuts, opens the chosen topic screen, lets it settle, and then prints
 * the title, state text, every teaser row and the dynamic shortcuts.
 */
package app

import android.content.pm.ShortcutManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import app.teaser.TeaserItem
import com.mirror.news.ui.topic.detail.TopicDetailActivity
import com.reachplc.edinburghlive.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric: mvn -q test -Dtest=AppLauncher -Dtopic=KEY [-Dcontent=FILE.sql].
 * Loads the content file (the stand-in for the content sync), opens the topic and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as NewsApplication
        app.loadContent(File(System.getProperty("content") ?: "stubs/sample/content.sql"))
        app.publishShortcuts()
        val key = System.getProperty("topic") ?: "news"
        // Returns with a message when the key is not a stored topic; otherwise the stored topic
        // name becomes the screen title.
        val topic = app.topicRepository.getTopics().blockingGet().find { it.key == key } ?: return println("No stored topic $key")
        val activity = Robolectric.buildActivity(TopicDetailActivity::class.java, TopicDetailActivity.newIntent(app, key, topic.name)).setup().get()
        // Sixty rounds of main-looper idling with 50 ms sleeps give background loads about three
        // seconds of wall time to finish.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Topic: ${activity.title}")
        println("State: ${activity.findViewById<TextView>(R.id.state).text}")
        val list = activity.findViewById<ListView>(R.id.teasers)
        // Article rows are rendered through the list adapter at their position, and their
        // headline, tag, comments and bookmark texts are joined with " | ".
        activity.currentTeaserItems().forEachIndexed { position, item ->
            val text = when (item) {
                is TeaserItem.ArticleTeaser -> list.adapter.getView(position, null, list).let { row ->
                    listOf(R.id.headline, R.id.tag, R.id.comments, R.id.bookmark).joinToString(" | ") { row.findViewById<TextView>(it).text }
                }
                TeaserItem.AdvertPlaceholder -> "[advert placeholder]"
                TeaserItem.EmptySpace -> "[empty space]"
            }
            // Positions are printed counting from 1.
            println("  ${position + 1}. $text")
        }
        // Each shortcut's intent carries its topic under the topic_key extra, and a shortcut
        // without an intent prints null.
        app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.forEach {
            println("Shortcut ${it.id}: ${it.shortLabel} -> topic ${it.intent?.getStringExtra("topic_key")}")
        }
    }
}
