/*
 * Names the teaser layouts and builds the repeating style pattern for a topic's list.
 */
package app.teaser

enum class TeaserStyle {
    HERO,
    STANDARD,
    COMPACT,
    ADVERT_PLACEHOLDER,
    NATIVE_CONTENT_ADVERT,
    NATIVE_INSTALL_ADVERT,
    MPU_ADVERT,
    EMPTY_SPACE;

    companion object {
        /**
         * A hero teaser leads; then one standard and compact teasers, a row's worth for three rows
         * (two on tablets), and an advert placeholder.
         */
        @JvmStatic
        fun specFor(teasersPerRow: Int, tablet: Boolean): TeaserStylesSpec {
            // With three teasers per row on a phone the list is 9 long: STANDARD, then eight
            // COMPACT. A count of zero or less per row is treated as one.
            val articleStyles = List(maxOf(teasersPerRow, 1) * (if (tablet) 2 else 3)) { if (it == 0) STANDARD else COMPACT }
            return TeaserStylesSpec(HERO, articleStyles + ADVERT_PLACEHOLDER)
        }
    }
}

data class TeaserStylesSpec(val leadStyle: TeaserStyle, val pattern: List<TeaserStyle>)
