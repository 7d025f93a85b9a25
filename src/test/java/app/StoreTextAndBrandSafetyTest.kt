/*
 * Unit tests for a store built by DefaultStoreFactory, for the text joining helpers, and for the
 * brand-safety level read from a video's custom fields.
 */
package app

import android.text.SpannableString
import app.lannero.LanneRo
import app.store.DefaultStoreFactory
import app.text.TextJoiner
import com.brightcove.player.model.Video
import com.reachplc.model.Author
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import store.Bootstrapper
import store.Reducer
import store.StoreExecutor

@RunWith(RobolectricTestRunner::class)
class StoreTextAndBrandSafetyTest {

    /** Adds 10 for each action, 1 and a label for each intent. */
    private class Executor : StoreExecutor<String, String, Int, Int, String> {
        /**
         * The store sets this in init, so results and labels work only after the store is
         * initialised.
         */
        lateinit var callbacks: StoreExecutor.Callbacks<Int, Int, String>

        override fun init(callbacks: StoreExecutor.Callbacks<Int, Int, String>) {
            this.callbacks = callbacks
        }

        override fun executeIntent(intent: String) {
            callbacks.onResult(1)
            // The label reads the state after the result was reduced, so it shows the new value.
            callbacks.onLabel("$intent at ${callbacks.state}")
        }

        override fun executeAction(action: String) = callbacks.onResult(10)

        override fun dispose() {
        }
    }

    @Test
    fun storeRunsActionsAndIntentsThroughItsExecutorAndReducerOnlyOnceInitialised() {
        var executors = 0
        val bootstrapper = object : Bootstrapper<String> {
            // When started, the bootstrapper dispatches one action, boot.
            override fun start(dispatch: (String) -> Unit) = dispatch("boot")

            override fun dispose() {
            }
        }
        // The executor factory counts its calls, and the reducer adds each result to the state,
        // which starts at 0.
        val store = DefaultStoreFactory().createStore(null, false, 0, bootstrapper, { executors++; Executor() }, Reducer<Int, Int> { state, result -> state + result })
        val labels = store.labels.test()
        // Before init the intent is dropped, so the state stays 0.
        store.accept("add")
        assertEquals(0, store.state)
        store.init()
        // After init the boot action adds 10 and this intent adds 1, so the state is 11 and the
        // label reads "add at 11".
        store.accept("add")
        assertEquals(11, store.state)
        labels.assertValues("add at 11")
        // The executor was built only once.
        assertEquals(1, executors)
    }

    @Test
    fun joinsStringsAuthorsAndSpans() {
        // A null string joins as empty text but keeps both of its separators.
        assertEquals("a, , c", TextJoiner.joinStrings(listOf("a", null, "c"), ", "))
        // An author with a null name adds nothing, but the separator before it stays.
        assertEquals("Ann & ", TextJoiner.joinAuthors(listOf(Author("Ann"), Author(null)), " & "))
        // A separator follows each span that is not last in the whole list, even when only skipped spans follow it.
        val spans = listOf(SpannableString("a"), null, SpannableString("b"), SpannableString(""))
        assertEquals("a | b | ", TextJoiner.joinSpannables(spans, " | ").toString())
    }

    @Test
    fun brandSafetyLevelComesFromTheVideosCustomField() {
        // Builds a video whose customFields map holds the given fields, then reads its level.
        fun level(fields: Map<String, Any?>?) = LanneRo.fromVideo(Video(mapOf("customFields" to fields))).value
        // The value is trimmed before parsing, so " 3 " gives 3.
        assertEquals(3, level(mapOf("lannero" to " 3 ")))
        // A missing map, a missing key, an empty value and a non-numeric value all give level 1.
        assertEquals(listOf(1, 1, 1, 1), listOf(null, mapOf(), mapOf("lannero" to ""), mapOf("lannero" to "high")).map(::level))
        // 2 is above the threshold and 1 is not.
        assertTrue(LanneRo.isAboveThreshold(2))
        assertFalse(LanneRo.isAboveThreshold(1))
    }
}
