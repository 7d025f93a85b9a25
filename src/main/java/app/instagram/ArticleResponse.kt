package app.instagram

/** An article as the content API sends it: the fields written over the stored article. */
data class ArticleResponse(val id: String, val headline: String, val url: String, val type: String)
