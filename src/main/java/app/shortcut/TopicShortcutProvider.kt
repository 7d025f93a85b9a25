/*
 * Turns the repository's topic list into launcher shortcut items. Each item pairs the topic's key
 * and name with a bitmap of its font glyph and an intent that opens the topic detail screen.
 * getShortcuts maps the Single of topics through mapTopics and toShortcut. Each item's icon passes
 * through iconText, which falls back to a default string, and then renderIcon, which draws it with
 * the dynamic icon font.
 */
package app.shortcut

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import com.mirror.news.ui.topic.detail.TopicDetailActivity
import com.reachplc.edinburghlive.R
import com.reachplc.model.Taco
import fonts.IconFontLoader
import io.reactivex.Single
import shortcuts.ShortcutItem
import shortcuts.TopicShortcutSource
import app.topics.TopicRepository

/**
 * Provides shortcut items for the selected topics: the first topic and excluded topics are
 * skipped and at most four are kept.
 */
class TopicShortcutProvider(
    private val appContext: Context,
    private val topicRepository: TopicRepository
) : TopicShortcutSource {

    private fun getSelectedTopics(): Single<List<Taco>> {
        return topicRepository.getTopics()
    }

    // Icon codes are hexadecimal code points of the icon font.
    private fun decodeIconChar(iconCode: String): String {
        // For example "41" parses to 65 and becomes "A"; non-hex text throws
        // NumberFormatException, and values above FFFF keep only their low 16 bits.
        return iconCode.toLong(16).toChar().toString()
    }

    private fun createIntent(taco: Taco): Intent {
        val intent = TopicDetailActivity.newIntent(appContext, taco.key, taco.name)
        // Android's shortcut API rejects intents that have no action, so one is set.
        intent.action = "shortcut"
        return intent
    }

    private fun iconText(icon: String?): String {
        val defaultIcon = appContext.getString(R.string.sections_icon)
        return if (icon.isNullOrEmpty()) defaultIcon else decodeIconChar(icon)
    }

    private fun renderIcon(context: Context, text: String): Bitmap {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)

        paint.textSize = context.resources.getDimensionPixelSize(R.dimen.textSizeH3).toFloat()
        paint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        paint.textAlign = Paint.Align.CENTER

        paint.typeface = IconFontLoader.load(context, context.getString(R.string.icons_dynamic_font))

        // ascent() is negative, so its negation is the distance from the top to the baseline; with
        // ascent -30 and descent 8 the bitmap is 38 pixels high and the text sits at y 30.
        val baseline = -paint.ascent()

        val imageWidth = paint.measureText(text).toInt()

        val imageHeight = (baseline + paint.descent()).toInt()

        val image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(image)
        // With Align.CENTER the x position marks the glyph's centre, so half the width centres it
        // in the bitmap.
        canvas.drawText(text, imageWidth / 2.0f, baseline, paint)

        return image
    }

    private fun makeIconSource(icon: String?): ShortcutItem.Icon.BitmapIcon {
        val textIcon = iconText(icon)
        val bitmap = renderIcon(appContext, textIcon)
        return ShortcutItem.Icon.BitmapIcon(bitmap)
    }

    private fun mapTopics(tacos: List<Taco>): List<ShortcutItem> {
        return tacos
            .drop(1)                                    // Exclude first topic
            .filterNot { it.isExcluded }
            .take(4)                                    // Take 4 topics
            .map { taco -> toShortcut(taco) }
    }

    private fun toShortcut(taco: Taco): ShortcutItem {
        return ShortcutItem(
            taco.key,
            taco.name,
            makeIconSource(taco.icon),
            createIntent(taco)
        )
    }

    override fun getShortcuts(): Single<List<ShortcutItem>> {
        return getSelectedTopics().map(this::mapTopics)
    }
}
