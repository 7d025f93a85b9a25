/*
 * Keeps each asset's Typeface after its first load, and the lock makes concurrent first calls
 * build it only once.
 */
package fonts

import android.content.Context
import android.graphics.Typeface

object IconFontLoader {
    private val typefaces = HashMap<String, Typeface>()

    /** The typeface of a font in the assets, loaded once per asset. */
    @JvmStatic
    @Synchronized
    fun load(context: Context, assetName: String): Typeface =
        typefaces.getOrPut(assetName) { Typeface.createFromAsset(context.assets, assetName) }
}
