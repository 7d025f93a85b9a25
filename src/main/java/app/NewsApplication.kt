/*
 * Builds and holds the app's shared services, and at startup sets up logging, crash reporting and
 * launcher shortcuts. Each property is a lazy value, so an object and everything it depends on is
 * made on first access and then reused. Screens reach these objects through the Application, as
 * TopicDetailActivity does. The repositories share one database helper. The network-backed ones
 * get Retrofit interfaces from service, each pointed at a base URL read from FlavorConfig.
 */
package app

import android.app.Application
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import app.analytics.AnalyticsModule
import app.article.ArticleRepositoryImpl
import app.bookmarks.BookmarksRepository
import app.comments.CommentsCountInteractor
import app.config.DeviceConfig
import app.config.FlavorConfig
import app.config.NetworkChecker
import app.crash.CrashHandler
import app.crashreport.CrashReportHandler
import app.crashreport.CrashReportStore
import app.instagram.InstagramEmbedRepository
import app.remoteconfig.RemoteConfig
import app.shortcut.TopicShortcutProvider
import app.sso.SsoRepository
import app.tags.TapTagProcessor
import app.topic.NewTeaserNotifier
import app.topics.TopicRepository
import app.util.SchedulerProvider
import contenttype.ContentTypeHelper
import contenttype.PhotoGalleryContentTypeHelper
import database.MirrorDatabaseHelper
import datastore.ArticleContentStore
import datastore.TacoArticlesStore
import helpers.ArticleHelper
import java.io.File
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import shortcuts.ShortcutItem
import timber.log.Timber
import updates.UpdateManager

/** Makes the app's shared objects, each once, when first used. */
class NewsApplication : Application() {
    val schedulerProvider by lazy { SchedulerProvider() }
    val flavorConfig by lazy { FlavorConfig(this) }
    val dbHelper by lazy { MirrorDatabaseHelper(this) }
    val topicRepository by lazy { TopicRepository(dbHelper) }
    /**
     * Reading articleRepository creates the database helper and two Retrofit services on first
     * use. The article and content-type helpers are made once here and shared by the stores and
     * the repository.
     */
    val articleRepository by lazy {
        val articleHelper = ArticleHelper(dbHelper)
        val contentTypeHelper = ContentTypeHelper(dbHelper)
        ArticleRepositoryImpl(
            UpdateManager(service(flavorConfig.contentApiUrl()), dbHelper, schedulerProvider),
            TacoArticlesStore(articleHelper),
            ArticleContentStore(contentTypeHelper),
            articleHelper,
            contentTypeHelper,
            PhotoGalleryContentTypeHelper(dbHelper),
            InstagramEmbedRepository(service(flavorConfig.instagramApiUrl()), dbHelper, contentTypeHelper, flavorConfig)
        )
    }
    /**
     * Reading bookmarksRepository first builds articleRepository, which it wraps.
     */
    val bookmarksRepository by lazy { BookmarksRepository(articleRepository) }
    /**
     * The type argument of service is inferred from the constructor parameter, here
     * CommentsCountInteractor.Endpoints.
     */
    val commentsCountInteractor by lazy { CommentsCountInteractor(service(flavorConfig.commentsApiUrl())) }
    val tapTagProcessor by lazy { TapTagProcessor(dbHelper) }
    val ssoRepository by lazy { SsoRepository() }
    val analyticsModule by lazy { AnalyticsModule() }
    val remoteConfig by lazy { RemoteConfig(this) }
    val networkChecker by lazy { NetworkChecker(this) }
    val deviceConfig by lazy { DeviceConfig(this) }
    val newTeaserNotifierManager by lazy { NewTeaserNotifier.Manager() }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // The store gets its folder before the handlers are enabled; until init runs,
        // CrashLog.save finds no file to write to.
        CrashReportStore.init(File(filesDir, "crash_reports"), flavorConfig.crashReportUrl())
        CrashHandler.enable()
        CrashReportHandler.enable()
        publishShortcuts()
    }

    fun publishShortcuts() {
        // Each list the provider emits replaces all dynamic shortcuts. An item with no label shows
        // its id, every icon must be a BitmapIcon, and errors are only logged.
        TopicShortcutProvider(this, topicRepository).getShortcuts().subscribe({ items ->
            getSystemService(ShortcutManager::class.java).dynamicShortcuts = items.map { item ->
                val icon = item.icon as ShortcutItem.Icon.BitmapIcon
                ShortcutInfo.Builder(this, item.id)
                    .setShortLabel(item.label ?: item.id)
                    .setIcon(Icon.createWithBitmap(icon.bitmap))
                    .setIntent(item.intent)
                    .build()
            }
        }, { Timber.e(it) })
    }

    /**
     * Builds a new Retrofit client on every call, with Gson bodies and RxJava 2 return types. The
     * reified T lets the interface class be read at run time. Retrofit rejects a base URL that
     * does not end in a slash.
     */
    private inline fun <reified T> service(baseUrl: String): T = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(T::class.java)
}
