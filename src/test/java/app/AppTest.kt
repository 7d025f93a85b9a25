/*
 * Serves as the base class for app tests. Before each test it routes RxJava schedulers to test
 * schedulers and loads content. After each test it resets those plugins and removes Timber trees,
 * because both live in static fields.
 */
package app

import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** The app on the sample content; io and main thread work runs at once, timed work when time passes. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication() as NewsApplication
    /**
     * The app is looked up on every access, so each test reaches its own database.
     */
    val db get() = app.dbHelper.writableDatabase
    private val time = TestScheduler()

    @Before
    fun startApp() {
        // Work scheduled on the computation scheduler fires only when pass moves virtual time
        // forward.
        RxJavaPlugins.setComputationSchedulerHandler { time }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        app.loadContent()
    }

    /** Static state outlives the app, which Robolectric makes anew for each test. */
    @After
    fun resetStaticState() {
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
        Timber.uprootAll()
    }

    /**
     * pass(100) runs every task due within the next 100 ms of virtual time.
     */
    fun pass(millis: Long) = time.advanceTimeBy(millis, TimeUnit.MILLISECONDS)

    fun logged(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Polls every 20 ms and gives up after 5 seconds without failing, so the caller must assert
     * afterwards.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
