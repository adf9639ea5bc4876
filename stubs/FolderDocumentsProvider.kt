// Stand-in for the phone's storage provider behind the system folder picker: a DocumentsProvider
// whose documents are real files on disk, a document id being the file's path. It holds only what
// DocumentFile and the content resolver call when the app saves into a chosen folder; it is
// compiled with the tests, and no main code depends on it.
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class FolderDocumentsProvider : DocumentsProvider() {

    override fun onCreate() = true

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor {
        val file = File(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        val mimeType = if (file.isDirectory) Document.MIME_TYPE_DIR
            else URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val values = mapOf(Document.COLUMN_DOCUMENT_ID to documentId,
            Document.COLUMN_MIME_TYPE to mimeType, Document.COLUMN_DISPLAY_NAME to file.name)
        val columns = projection ?: values.keys.toTypedArray()
        return MatrixCursor(columns).apply { addRow(columns.map { values[it] }) }
    }

    /**
     * mimeType is ignored, so even a directory type yields a plain file.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(parentDocumentId, displayName)
        file.createNewFile()
        return file.path
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) =
        File(documentId).startsWith(parentDocumentId)

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * A real storage provider returns its roots; this one throws.
     */
    override fun queryRoots(projection: Array<String>?): Cursor = throw UnsupportedOperationException()

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "stubs.folders"
    }
}
