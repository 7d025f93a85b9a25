package ya

data class ArticleTableId(val id: Long)
