/*
 * Turns a picked file's name and bytes into an ExtractResult. extract branches on the extension,
 * and each reader returns null when it can't decode. extract then turns that null, or text that is
 * blank, into a Failed reason.
 */
package dev.elrovel.core

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream

/**
 * Text out of an imported materials file, chosen by the file name's extension: .txt and .md as
 * UTF-8, .docx from its word/document.xml, PDF through the caller's [extract] `pdf` function
 * (which returns null when the PDF has no text layer or cannot be read).
 */
object DocumentTextExtractor {
    /** What the document picker offers. */
    val SUPPORTED_MIME_TYPES = arrayOf(
        "text/plain",
        "text/markdown",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/pdf",
    )

    fun extract(name: String, bytes: ByteArray, pdf: (ByteArray) -> String?): ExtractResult {
        // Only the part after the last dot counts, lowercased: "Notes.v2.MD" gives "md", and a
        // name with no dot gives "", which is reported with the whole name.
        val extension = name.substringAfterLast('.', "").lowercase()
        val text = when (extension) {
            "txt", "md" -> utf8(bytes) ?: return failed(ExtractFailure.Unreadable("这个文件不是 UTF-8 文字，读不出来"))
            "docx" -> docx(bytes) ?: return failed(ExtractFailure.Unreadable("这个 Word 文件读不出来，可能已损坏"))
            "pdf" -> {
                // Checks the %PDF- signature before calling pdf. minOf keeps a file shorter than
                // five bytes from being read past its end.
                if (!String(bytes, 0, minOf(bytes.size, 5), Charsets.ISO_8859_1).startsWith("%PDF-")) {
                    return failed(ExtractFailure.Unreadable("这个 PDF 读不出来，可能已损坏"))
                }
                // A null from pdf becomes "", which the blank check below reports as Empty.
                pdf(bytes).orEmpty()
            }
            else -> return failed(ExtractFailure.UnsupportedFormat(if (extension.isEmpty()) name else ".$extension"))
        }
        return if (text.isBlank()) failed(ExtractFailure.Empty) else ExtractResult.Text(text.trim())
    }

    private fun failed(reason: ExtractFailure) = ExtractResult.Failed(reason)

    private fun utf8(bytes: ByteArray): String? = try {
        // REPORT makes bad byte sequences throw instead of turning into replacement characters. A
        // leading byte-order mark is dropped.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
    } catch (_: CharacterCodingException) {
        null
    }

    /** The text runs of each paragraph of word/document.xml, a line per paragraph. */
    private fun docx(bytes: ByteArray): String? {
        val xml = try {
            // Entries are read in order until word/document.xml is found, and readBytes then reads
            // just that entry. A missing entry, or an archive that throws while being read, gives
            // null.
            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                generateSequence { zip.nextEntry }
                    .firstOrNull { it.name == "word/document.xml" }
                    ?.let { zip.readBytes().toString(Charsets.UTF_8) }
            }
        } catch (_: Exception) {
            null
        } ?: return null
        return PARAGRAPH.findAll(xml).joinToString("\n") { p ->
            TEXT_RUN.findAll(p.value).joinToString("") { unescape(it.groupValues[1]) }
        }
    }

    /**
     * The "[ >]" after <w:p keeps longer tags such as <w:pPr> from matching, and the lazy .*?
     * stops at the first closing tag.
     */
    private val PARAGRAPH = Regex("<w:p[ >].*?</w:p>", RegexOption.DOT_MATCHES_ALL)
    private val TEXT_RUN = Regex("<w:t(?:\\s[^>]*)?>(.*?)</w:t>", RegexOption.DOT_MATCHES_ALL)

    /**
     * &amp; is replaced last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
     */
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")
}
