/*
 * Supplies the shortcut list asynchronously as a Single of ShortcutItem values.
 */
package shortcuts

import io.reactivex.Single

interface TopicShortcutSource {
    fun getShortcuts(): Single<List<ShortcutItem>>
}
