/*
 * Wraps a numeric row id as its own type that is compared by value.
 */
package keys

data class ArticleTableId(val id: Long)
