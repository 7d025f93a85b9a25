// Stand-in: the text helper that trims.
package bn

object k_2 {
    @JvmStatic
    fun M0(text: CharSequence): CharSequence = text.trim()
}
