// Stand-in for the phone's media store (authority "media"), a device service that no registry
// here serves. Robolectric registers it for the tests and the start run. One SQLite table in
// memory holds every volume's rows with the columns that the app names; each row's bytes live in
// the file that its _data column names, under external storage, as on a phone.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE $TABLE (${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Media.DISPLAY_NAME} TEXT, " +
                "${Media.RELATIVE_PATH} TEXT, ${Media.DATA} TEXT, ${Media.MIME_TYPE} TEXT, ${Media.WIDTH} INTEGER, " +
                "${Media.HEIGHT} INTEGER, ${Media.DATE_ADDED} INTEGER, ${Media.DATE_MODIFIED} INTEGER, " +
                "${Media.DATE_TAKEN} INTEGER, ${Media.IS_PENDING} INTEGER DEFAULT 0, ${Media.GENERATION_ADDED} INTEGER)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (where, args) = narrow(uri, selection, selectionArgs)
        return database.query(TABLE, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        // A row without a file path gets the one the phone would give it: its relative path and
        // display name under external storage.
        if (row.getAsString(Media.DATA) == null) {
            val dir = File(Environment.getExternalStorageDirectory(), row.getAsString(Media.RELATIVE_PATH).orEmpty())
            row.put(Media.DATA, File(dir, row.getAsString(Media.DISPLAY_NAME).orEmpty()).path)
        }
        val itemUri = ContentUris.withAppendedId(uri, database.insertOrThrow(TABLE, null, row))
        context!!.contentResolver.notifyChange(itemUri, null)
        return itemUri
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = narrow(uri, selection, selectionArgs)
        val count = database.update(TABLE, values, where, args)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = narrow(uri, selection, selectionArgs)
        val count = database.delete(TABLE, where, args)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /**
     * Gives null for every uri, unlike Android's media store, which gives a MIME type for its
     * image uris.
     */
    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(Media.DATA), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: throw FileNotFoundException("no media row for $uri")
        val file = File(path)
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    // An item uri (numeric last segment, e.g. content://media/external/images/media/7) narrows
    // the caller's selection to that _id.
    private fun narrow(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String?, Array<String>?> {
        // Only a numeric last segment narrows the rows. The volume and media kind in the rest of
        // the uri are ignored, so every collection uri reaches all rows, unlike Android's media
        // store, which keeps images apart from other media.
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to selectionArgs
        val where = if (selection == null) "${Media._ID} = ?" else "${Media._ID} = ? AND ($selection)"
        return where to arrayOf(id.toString()) + selectionArgs.orEmpty()
    }

    companion object {
        private const val TABLE = "files"
    }
}
