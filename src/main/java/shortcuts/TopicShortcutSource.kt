package shortcuts

import io.reactivex.c0_2

interface TopicShortcutSource {
    fun getShortcuts(): c0_2<List<ShortcutItem>>
}
