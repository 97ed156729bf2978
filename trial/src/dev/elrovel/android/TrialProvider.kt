package dev.elrovel.android

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.FileNotFoundException

class TrialProvider : DocumentsProvider() {
    override fun onCreate() = true
    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_TITLE, Root.COLUMN_ICON)).apply {
            addRow(arrayOf<Any>("root", "Trial", R.mipmap.ic_launcher))
        }
    override fun queryDocument(documentId: String?, projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf())
    override fun queryChildDocuments(id: String?, projection: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: arrayOf())
    override fun openDocument(id: String?, mode: String?, signal: CancellationSignal?): ParcelFileDescriptor =
        throw FileNotFoundException(id)
}
