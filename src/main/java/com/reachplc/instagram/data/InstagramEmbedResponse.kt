/*
 * Holds the html field of an Instagram embed reply, which may be null.
 */
package com.reachplc.instagram.data

data class InstagramEmbedResponse(val html: String?)
