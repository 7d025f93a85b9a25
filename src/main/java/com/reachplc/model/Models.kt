/*
 * Plain value types for topics, tags, authors and stored contents, where a photo gallery pairs the
 * gallery content's id with its child image contents.
 */
package com.reachplc.model

/** A topic; icon is the hex code point of its glyph in the icon font. */
data class Taco(val id: Long, val key: String, val name: String?, val icon: String?, val isExcluded: Boolean)

data class Tag(val name: String)

data class Author(val name: String?)

data class Content(val id: String, val type: String, val value: String, val html: String?)

data class PhotoGalleryContentType(val id: String, val images: List<Content>)
