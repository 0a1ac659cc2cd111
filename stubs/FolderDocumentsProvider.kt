// Stand-in for Android's system documents provider, which Robolectric lacks: it serves the folders and
// files of this machine as a document tree, each document's id being its absolute path. It is a plain
// ContentProvider because Robolectric calls the 5-argument query that DocumentsProvider refuses.
package com.miveno.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.net.URLConnection

class FolderDocumentsProvider : ContentProvider() {

    companion object {
        const val AUTHORITY = "com.miveno.stubs.documents"

        /** The tree URI that the system's folder picker would hand back for [folder]. */
        fun treeUri(folder: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.absolutePath)
    }

    override fun onCreate() = true

    /** A document URI gives that document's row; a children URI (tree/x/document/y/children) its children. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS)
        val rows = if (uri.pathSegments.size == 5) file.listFiles().orEmpty().toList() else listOf(file)
        val cursor = MatrixCursor(columns)
        for (row in rows.filter { it.exists() }) {
            cursor.addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> row.absolutePath
                    Document.COLUMN_DISPLAY_NAME -> row.name
                    Document.COLUMN_MIME_TYPE -> mimeType(row)
                    Document.COLUMN_LAST_MODIFIED -> row.lastModified()
                    // Always 0, so no document advertises write, delete or rename support,
                    // whatever the file allows.
                    Document.COLUMN_FLAGS -> 0
                    else -> null
                }
            })
        }
        return cursor
    }

    /**
     * The mode is ignored and every file opens read-only, even when "w" or "rw" is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String = mimeType(File(DocumentsContract.getDocumentId(uri)))

    private fun mimeType(file: File): String = if (file.isDirectory) Document.MIME_TYPE_DIR
        else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
