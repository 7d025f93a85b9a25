package contenttype

import com.reachplc.model.PhotoGalleryContentType
import xa.MirrorDatabaseHelper
import xa.rows

class PhotoGalleryContentTypeHelper(private val dbHelper: MirrorDatabaseHelper) {

    private fun contents(where: String, contentTableId: String) =
        dbHelper.readableDatabase.query("contents", null, where, arrayOf(contentTableId), null, null, "_id")
            .rows { toContent() }

    fun getPhotoGalleryWith(contentTableId: String): PhotoGalleryContentType =
        PhotoGalleryContentType(contents("_id = ?", contentTableId).first().id, contents("parent_id = ?", contentTableId))
}
