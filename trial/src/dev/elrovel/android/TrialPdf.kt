package dev.elrovel.android

import android.content.Context
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayOutputStream

/** Writes a one-line PDF with a standard font (needs pdfbox's assets), loads it back, returns its text. */
object TrialPdf {
    fun roundTrip(context: Context): String {
        PDFBoxResourceLoader.init(context.applicationContext)
        val bytes = ByteArrayOutputStream().also { out ->
            PDDocument().use { doc ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use { s ->
                    s.beginText()
                    s.setFont(PDType1Font.HELVETICA, 12f)
                    s.newLineAtOffset(72f, 700f)
                    s.showText("hello pdf")
                    s.endText()
                }
                doc.save(out)
            }
        }.toByteArray()
        return PDDocument.load(bytes).use { PDFTextStripper().getText(it).trim() }
    }
}
