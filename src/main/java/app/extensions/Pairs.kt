/*
 * letNotNull(Pair(1, null)) { a, b -> a + b } returns null without running the block.
 */
package app.extensions

/** Runs the block only when both values of the pair are non-null. */
inline fun <A : Any, B : Any, R> letNotNull(pair: Pair<A?, B?>, block: (A, B) -> R): R? {
    val (first, second) = pair
    return if (first != null && second != null) block(first, second) else null
}
