package app.util

/**
 * True for a null list as well as for an empty one.
 */
fun isEmpty(list: List<*>?): Boolean = list.isNullOrEmpty()
