/*
 * Joins strings, author names or spannable texts with a separator, treating a null list as empty.
 */
package app.text

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import com.reachplc.model.Author

object TextJoiner {

    /**
     * Null entries become empty text but keep their separators, so ["a", null, "b"] with "," gives
     * "a,,b".
     */
    @JvmStatic
    fun joinStrings(segments: List<String?>?, separator: String): String =
        (segments ?: emptyList()).joinToString(separator) { it.orEmpty() }

    @JvmStatic
    fun joinAuthors(segments: List<Author>?, separator: String): String =
        (segments ?: emptyList()).joinToString(separator) { it.name.orEmpty() }

    /**
     * Null or empty spans are skipped along with their separator, so ["a", "", "b"] with ", "
     * gives "a, b".
     */
    @JvmStatic
    fun joinSpannables(segments: List<SpannableString?>?, separator: String): SpannableStringBuilder {
        val normalized = segments.orEmpty()
        return normalized
            .foldIndexed(SpannableStringBuilder()) { index, acc, span ->
                if (span != null && !TextUtils.isEmpty(span)) {
                    acc.append(span)
                    // Whether a separator follows depends on the span's position in the whole
                    // list, not among the kept spans.
                    invokeIfNotLast(index, normalized.lastIndex) {
                        acc.append(separator)
                    }
                }
                acc
            }
    }

    // Runs the block only while the index is before the last one
    private fun invokeIfNotLast(
        index: Int,
        lastIndex: Int,
        block: () -> Unit
    ): Boolean {
        if (index < lastIndex) {
            block()
        }
        return index < lastIndex
    }
}
