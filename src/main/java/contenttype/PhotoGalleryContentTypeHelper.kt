/*
 * Builds a gallery from the content row with the given _id together with every row whose parent_id
 * is that _id.
 */
package contenttype

import com.reachplc.model.PhotoGalleryContentType
import database.MirrorDatabaseHelper

class PhotoGalleryContentTypeHelper(private val dbHelper: MirrorDatabaseHelper) {

    /**
     * first() throws NoSuchElementException when no content row has this _id.
     */
    fun getPhotoGalleryWith(contentTableId: String): PhotoGalleryContentType =
        PhotoGalleryContentType(
            dbHelper.contents("_id = ?", contentTableId).first().id,
            dbHelper.contents("parent_id = ?", contentTableId)
        )
}
