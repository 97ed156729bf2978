/*
 * Exposes the meeting archive folder to the system document picker as one read-only root. Every
 * document id passes through resolve, which accepts only "root" or "root/<relative path>" and
 * turns it into a canonical file that must sit inside the archive folder. The query methods build
 * MatrixCursor rows through addFile, which fills only the columns the caller asked for.
 * openDocument hands out read-only descriptors, and isChildDocument compares canonical paths. The
 * archive folder is recomputed on each call from rootOverride or the attached context.
 */
package dev.elrovel.android

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsProvider
import dev.elrovel.core.AppLanguage
import java.io.File
import java.io.FileNotFoundException

/**
 * Read-only file browser surface for the on-device meeting archive,
 * exporting exactly the tree [archiveRoot] governs. No writes/deletes.
 */
class MeetingArchiveDocumentsProvider : DocumentsProvider() {

    /** When set, used instead of the context's archive root. */
    internal var rootOverride: File? = null

    /**
     * Evaluated on every access, so a change to rootOverride applies from the next call; without
     * an override or an attached context, requireNotNull throws IllegalStateException.
     */
    private val root: File
        get() = rootOverride ?: archiveRoot(requireNotNull(context) { "provider not attached" })

    override fun queryRoots(projection: Array<out String>?): Cursor {
        // Any failure while reading the language preference, such as a missing context, falls back
        // to the English summary instead of failing the query.
        val zh = runCatching { Prefs(requireNotNull(context)).uiLanguage == AppLanguage.ZH }
            .getOrDefault(false)
        val tag = if (zh) "会议归档" else "Meeting archives"
        val c = MatrixCursor(projection ?: DEFAULT_ROOT_PROJECTION)
        // Callers may request only some columns, so the local put writes a value only when its
        // column is in the cursor's projection.
        val wanted = c.columnNames.toSet()
        c.newRow().apply {
            fun put(col: String, v: Any?) { if (col in wanted) add(col, v) }
            put(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT_ID)
            put(DocumentsContract.Root.COLUMN_DOCUMENT_ID, ROOT_DOC_ID)
            put(DocumentsContract.Root.COLUMN_TITLE, "Moqi")
            put(DocumentsContract.Root.COLUMN_SUMMARY, tag)
            put(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
            // FLAG_SUPPORTS_IS_CHILD lets the framework call isChildDocument; no create, search or
            // recents flags are set.
            put(
                DocumentsContract.Root.COLUMN_FLAGS,
                DocumentsContract.Root.FLAG_LOCAL_ONLY or DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD,
            )
            put(DocumentsContract.Root.COLUMN_MIME_TYPES, "*/*")
        }
        return c
    }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor {
        val c = MatrixCursor(projection ?: DEFAULT_DOC_PROJECTION)
        // Both resolve and addFile throw FileNotFoundException here, for ids that fall outside the
        // root and for missing non-root files.
        addFile(c, documentId, resolve(documentId))
        return c
    }

    override fun queryChildDocuments(
        parentDocumentId: String,
        projection: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        // sortOrder is ignored. listFiles gives null for a non-directory or an unreadable folder,
        // which yields an empty cursor; otherwise folders come first, then names, so folder "b"
        // precedes file "a.md".
        val parent = resolve(parentDocumentId)
        val c = MatrixCursor(projection ?: DEFAULT_DOC_PROJECTION)
        (parent.listFiles()?.sortedWith(
            compareBy<File> { !it.isDirectory }.thenBy { it.name },
        ) ?: emptyList()).forEach { file ->
            // A file deleted while listing is skipped.
            try {
                // The raw name is appended to the parent id, so "notes.md" under "root/m1" becomes
                // "root/m1/notes.md", which resolve maps back to the same file.
                addFile(c, childId(parentDocumentId, file.name), file)
            } catch (_: FileNotFoundException) {
            }
        }
        return c
    }

    override fun openDocument(
        documentId: String,
        mode: String,
        signal: CancellationSignal?,
    ): ParcelFileDescriptor {
        // Only the exact mode "r" passes; "rw", "w" and "rwt" are rejected before any path is
        // resolved.
        if (mode != "r") throw UnsupportedOperationException(
            "Moqi archives are read-only in Files (mode=$mode)",
        )
        val file = resolve(documentId)
        // Directories and missing paths both end up as FileNotFoundException.
        if (!file.isFile) throw FileNotFoundException(documentId)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean {
        // Neither side may throw here: an id that cannot be resolved is
        // never reported as a child.
        val parent = runCatching { resolve(parentDocumentId).canonicalPath }
            .getOrNull() ?: return false
        val doc = runCatching { resolve(documentId).canonicalPath }
            .getOrNull() ?: return false
        // Adding the separator rejects sibling prefixes, so "/x/meetings2/a" is not under
        // "/x/meetings". Equal paths are not children of themselves.
        return doc != parent && doc.startsWith(parent + File.separator)
    }

    /**
     * Maps a document id to a file under [root], rejecting anything
     * that resolves outside it (traversal, sibling-prefix).
     */
    internal fun resolve(documentId: String): File {
        // The root is canonicalized so that the prefix test below compares paths with symlinks and
        // ".." already resolved.
        val root = root.canonicalFile
        if (documentId == ROOT_DOC_ID) return root
        // Ids such as "rootx/a" or "meetings/a" fail here because the prefix must be "root/"
        // exactly.
        if (!documentId.startsWith("$ROOT_DOC_ID/")) throw FileNotFoundException(
            "not a document id of this provider: $documentId",
        )
        val rel = documentId.removePrefix("$ROOT_DOC_ID/")
        // The remainder must be relative to the root.
        if (rel.startsWith("/")) throw FileNotFoundException(
            "absolute paths are not document ids: $documentId",
        )
        // Canonicalizing collapses "..", so "root/../other" resolves beside the root and fails the
        // containment test.
        val target = File(root, rel).canonicalFile
        // A target equal to the root is allowed, so "root/." resolves to the root folder itself.
        if (target != root &&
            !target.path.startsWith(root.path + File.separator)
        ) throw FileNotFoundException("not under the archive root: $documentId")
        return target
    }

    private fun childId(parentId: String, name: String) = "$parentId/$name"

    private fun addFile(c: MatrixCursor, id: String, f: File) {
        // The root row is always emitted as a directory, even before the archive folder exists on
        // disk; every other id must exist.
        val isRoot = id == ROOT_DOC_ID
        if (!isRoot && !f.exists()) throw FileNotFoundException(id)
        c.newRow().apply {
            val wanted = c.columnNames.toSet()
            // Values are passed as lambdas so calls such as lastModified and length run only for
            // the columns that were requested.
            fun put(col: String, v: () -> Any?) { if (col in wanted) add(col, v()) }
            put(DocumentsContract.Document.COLUMN_DOCUMENT_ID) { id }
            put(DocumentsContract.Document.COLUMN_DISPLAY_NAME) {
                if (isRoot) "Moqi" else f.name
            }
            put(DocumentsContract.Document.COLUMN_MIME_TYPE) {
                if (isRoot) DocumentsContract.Document.MIME_TYPE_DIR else mimeOf(f)
            }
            // File.lastModified returns 0 for a path that does not exist, for example a root
            // folder that has not been created yet.
            put(DocumentsContract.Document.COLUMN_LAST_MODIFIED) { f.lastModified() }
            put(DocumentsContract.Document.COLUMN_SIZE) {
                // Directories report a null size, which the framework treats as unknown.
                if (f.isFile) f.length() else null
            }
            // No write or delete flags: the tree is read-only.
            put(DocumentsContract.Document.COLUMN_FLAGS) { 0 }
        }
    }

    /**
     * No setup is needed, because the root is resolved again on each request.
     */
    override fun onCreate(): Boolean = true

    companion object {
        const val AUTHORITY = "dev.elrovel.android.documents"
        const val ROOT_ID = "meetings"
        const val ROOT_DOC_ID = "root"
        private val DEFAULT_ROOT_PROJECTION = arrayOf(
            DocumentsContract.Root.COLUMN_ROOT_ID,
            DocumentsContract.Root.COLUMN_DOCUMENT_ID,
            DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY,
            DocumentsContract.Root.COLUMN_ICON,
            DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_MIME_TYPES,
        )
        private val DEFAULT_DOC_PROJECTION = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_FLAGS,
        )

        /**
         * The suffix match is case-sensitive, so "NOTES.MD" is reported as
         * application/octet-stream.
         */
        internal fun mimeOf(f: File): String = when {
            f.isDirectory -> DocumentsContract.Document.MIME_TYPE_DIR
            f.name.endsWith(".json") -> "application/json"
            f.name.endsWith(".md") -> "text/markdown"
            else -> "application/octet-stream"
        }
    }
}

/** The on-device meeting archive: one folder per meeting under the app's files dir. */
fun archiveRoot(context: Context): File = File(context.filesDir, MeetingArchiveDocumentsProvider.ROOT_ID)
