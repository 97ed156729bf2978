/*
 * Tests DocumentTextExtractor.extract, which picks a reader by file name extension and returns
 * ExtractResult.Text, or ExtractResult.Failed with an ExtractFailure. PDF text comes from the
 * function passed as the last argument.
 */
package dev.elrovel.core

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

class DocumentTextExtractorTest {
    /**
     * A PDF reader that throws if called, for inputs that must not reach it.
     */
    private val noPdf: (ByteArray) -> String? = { error("not a PDF") }

    /**
     * Builds the smallest .docx the tests need: a zip holding a content-types entry and
     * word/document.xml.
     */
    private fun docx(xml: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("[Content_Types].xml"))
            zip.write("<Types/>".toByteArray())
            zip.putNextEntry(ZipEntry("word/document.xml"))
            zip.write(xml.toByteArray())
        }
    }.toByteArray()

    @Test
    fun eachSupportedFormatGivesItsText() {
        val xml = """<w:document><w:body><w:p><w:r><w:t>Price</w:t></w:r><w:r><w:t xml:space="preserve"> &amp; terms</w:t></w:r></w:p>""" +
            """<w:p><w:pPr/><w:r><w:t>Second</w:t></w:r></w:p></w:body></w:document>"""
        // Runs within a paragraph are joined and each paragraph ends a line. &amp; decodes, the
        // preserved leading space stays, and the upper-case extension still matches.
        assertEquals(ExtractResult.Text("Price & terms\nSecond"), DocumentTextExtractor.extract("brief.DOCX", docx(xml), noPdf))
        // The byte-order mark and the trailing newline are removed.
        assertEquals(ExtractResult.Text("资料"), DocumentTextExtractor.extract("a.txt", "\uFEFF资料\n".toByteArray(), noPdf))
        assertEquals(ExtractResult.Text("# Notes"), DocumentTextExtractor.extract("a.md", "# Notes".toByteArray(), noPdf))
        // A '%PDF-' header sends the bytes to the supplied reader.
        assertEquals(ExtractResult.Text("from pdf"), DocumentTextExtractor.extract("a.pdf", "%PDF-1.4".toByteArray()) { "from pdf" })
    }

    @Test
    fun failuresSayWhy() {
        fun failure(name: String, bytes: ByteArray, pdf: (ByteArray) -> String? = noPdf) =
            (DocumentTextExtractor.extract(name, bytes, pdf) as ExtractResult.Failed).reason
        assertEquals(ExtractFailure.UnsupportedFormat(".doc"), failure("old.doc", byteArrayOf(1, 2)))
        // 0xC3 opens a two-byte UTF-8 sequence but 0x28 is not a continuation byte, so the text
        // cannot be decoded.
        assertEquals(ExtractFailure.Unreadable::class, failure("a.txt", byteArrayOf(0xC3.toByte(), 0x28))::class)
        assertEquals(ExtractFailure.Unreadable::class, failure("a.docx", "not a zip".toByteArray())::class)
        assertEquals(ExtractFailure.Unreadable::class, failure("a.pdf", "<html>".toByteArray())::class)
        // A reader that finds no text gives Empty, as whitespace-only text does on the next line.
        assertEquals(ExtractFailure.Empty, failure("a.pdf", "%PDF-1.4".toByteArray()) { null })
        assertEquals(ExtractFailure.Empty, failure("a.txt", " \n ".toByteArray()))
    }
}
