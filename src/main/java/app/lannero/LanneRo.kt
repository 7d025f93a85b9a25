/*
 * Builds an integer-valued LanneRo from a Brightcove video's custom fields or from text, and falls
 * back to a shared instance with value 1 whenever the value is absent or is not an integer.
 */
package app.lannero

import com.brightcove.player.model.Video
import timber.log.Timber

class LanneRo(val value: Int) {

    companion object {
        private val UNKNOWN: LanneRo = LanneRo(1)

        @JvmStatic
        fun getUnknown(): LanneRo {
            return UNKNOWN
        }

        @JvmStatic
        fun isAboveThreshold(value: Int): Boolean {
            // The unknown value 1 is not above the threshold; 2 and up are.
            return value > 1
        }

        @JvmStatic
        fun fromVideo(video: Video): LanneRo {
            val customFields = getCustomFields(video)
            if (customFields == null) {
                return getUnknown()
            }
            // A missing "lannero" entry becomes the text "null", which fails parsing below and
            // yields the unknown value.
            val lanneRoString = customFields["lannero"].toString()
            return parse(lanneRoString)
        }

        private fun getCustomFields(video: Video): Map<*, *>? {
            return video.properties["customFields"] as Map<*, *>?
        }

        fun parse(string: String?): LanneRo {
            if (string == null || string.isEmpty()) {
                return getUnknown()
            }

            try {
                return LanneRo(
                    Integer.parseInt(string.trim())
                )
            } catch (e: NumberFormatException) {
                Timber.i("Unknown brand safety: %s", string)
            }

            return getUnknown()
        }
    }
}
