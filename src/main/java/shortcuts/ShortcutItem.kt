/*
 * Describes one launcher shortcut by its id, optional label, bitmap icon and the intent it starts.
 */
package shortcuts

import android.content.Intent
import android.graphics.Bitmap

data class ShortcutItem(val id: String, val label: String?, val icon: Icon, val intent: Intent) {
    sealed class Icon {
        class BitmapIcon(val bitmap: Bitmap) : Icon()
    }
}
