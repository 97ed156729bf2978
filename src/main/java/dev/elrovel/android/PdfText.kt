package dev.elrovel.android

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream

/**
 * PDF bytes → plain text when the document carries a text layer.
 * Image-only PDFs (blank text) and any failure return null.
 */
object PdfText {
    /**
     * Any failure, such as malformed bytes, yields null instead of throwing.
     */
    fun extract(context: Context, bytes: ByteArray): String? = runCatching {
        PDFBoxResourceLoader.init(context.applicationContext)
        // use closes the document even when text extraction throws.
        PDDocument.load(ByteArrayInputStream(bytes)).use { document ->
            PDFTextStripper().apply { sortByPosition = true }
                .getText(document)
                .takeIf { it.isNotBlank() }
        }
    }.getOrNull()
}
