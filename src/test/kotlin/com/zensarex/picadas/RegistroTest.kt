/*
 * Saves the monthly work register as CSV and PDF. PdfPrueba shadows the native side of
 * PdfDocument: it counts finished pages and writes a minimal PDF with one Page object per page, so
 * the test can count pages. RegistroTest stores punches and a job for day 2 of the current month,
 * then generates the register. It answers each file-save request through guardarComo and checks
 * the bytes the app wrote.
 */
package com.zensarex.picadas

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.OutputStream
import java.util.Calendar

/**
 * Robolectric no trae motor de PDF: este cuenta las páginas y escribe un PDF mínimo con ellas.
 * Cada página dibuja en un lienzo de Robolectric.
 */
@Implements(PdfDocument::class)
class PdfPrueba {
    /**
     * Pages finished on this document, counted by nativeFinishPage and used by nativeWriteTo.
     */
    private var paginas = 0
    /**
     * Returns a fixed document handle.
     */
    @Implementation protected fun nativeCreateDocument() = 1L
    @Implementation protected fun nativeFinishPage(doc: Long) { paginas++ }
    /**
     * For two finished pages this writes the header, two "<< /Type /Page >>" lines, the Pages
     * object and the end marker. The test's page regex matches exactly those two lines.
     */
    @Implementation protected fun nativeWriteTo(doc: Long, out: OutputStream, trozo: ByteArray) =
        out.write(("%PDF-1.4\n" + "<< /Type /Page >>\n".repeat(paginas) + "<< /Type /Pages >>\n%%EOF\n").toByteArray())
    companion object {
        // nativeStartPage is static in PdfDocument, so its shadow sits in the companion as
        // @JvmStatic. It returns the native wrapper handle of a new Robolectric Canvas, so that
        // drawing on the page has a real canvas to draw on.
        @JvmStatic @Implementation
        fun nativeStartPage(doc: Long, ancho: Int, alto: Int, i: Int, a: Int, d: Int, b: Int): Long =
            ReflectionHelpers.getField(Canvas(), "mNativeCanvasWrapper")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = [PdfPrueba::class])
class RegistroTest {
    /** Elige `nombre` en el selector de ficheros y devuelve lo que la app ha escrito en él. */
    private fun guardarComo(a: Activity, nombre: String): ByteArray {
        // The last request must be ACTION_CREATE_DOCUMENT. It is answered with RESULT_OK and a
        // file Uri in filesDir. The file is read right after receiveResult, so the app must have
        // written it by the time the result is handled.
        val f = File(app.filesDir, nombre)
        val pedido = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pedido.intent.action)
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        return f.readBytes()
    }

    @Test
    fun generaYGuardaElRegistroDelMes() {
        // El día 2 del mes en curso, que es el que abre la pantalla: de 8:00 a 16:30.
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence +1. In March 2025 this gives "20250302".
        val dia = "%04d%02d02".format(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
        Datos.anadirPicada(app, true, instanteDia(dia, 8, 0))
        Datos.anadirPicada(app, false, instanteDia(dia, 16, 30))
        Datos.anadirTrabajo(app, Trabajo(1L, instanteDia(dia, 9, 0), "Cambiar el grifo", emptyList()))

        val a = Robolectric.buildActivity(RegistroActivity::class.java).setup().get()
        pulsar(a, "Generar registro")
        pulsar(a, "Descargar CSV (Excel)")
        val csv = String(guardarComo(a, "registro.csv")).split("\r\n")
        // Row 0 is the header. Splitting on the final CRLF leaves an empty last string. A 31-day
        // month therefore gives 33 parts.
        assertEquals(c.getActualMaximum(Calendar.DAY_OF_MONTH) + 2, csv.size)   // cabecera y línea final vacía
        // csv[2] is day 2, and drop(2) skips its first two columns. The hours 8:00 to 16:30 make
        // 8.5, written with a decimal comma as "8,50", and the job text goes in the last column.
        assertEquals("\"08:00\";\"16:30\";\"8,50\";\"Cambiar el grifo\"",
            csv[2].split(";").drop(2).joinToString(";"))
        // Day 3 has no punches, so it shows dashes, "0,00" and an empty job column.
        assertEquals("\"—\";\"—\";\"0,00\";\"\"", csv[3].split(";").drop(2).joinToString(";"))

        pulsar(a, "Descargar PDF")
        // ISO_8859_1 maps each byte to one character, so the decoded text is usable for the regex.
        val pdf = String(guardarComo(a, "registro.pdf"), Charsets.ISO_8859_1)
        // The negative lookahead keeps the "/Type /Pages" line out of the count, so only the two
        // Page lines are counted.
        assertEquals(2, Regex("/Type\\s*/Page(?!s)").findAll(pdf).count())
        assertEquals("PDF guardado", ShadowToast.getTextOfLatestToast())
    }
}
