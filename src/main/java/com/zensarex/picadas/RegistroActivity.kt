package com.zensarex.picadas

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

// Registro de jornada laboral a partir de las picadas,
// exportable a PDF con diseño imprimible para firma y sello, y a CSV.
class RegistroActivity : Activity() {

    /**
     * Request codes for the two save dialogs; onActivityResult uses them to pick whether the
     * cached PDF bytes or the cached CSV bytes get written.
     */
    companion object {
        private const val PETICION_GUARDAR = 20
        private const val PETICION_CSV = 21
    }

    private lateinit var estado: TextView
    private lateinit var etiquetaMes: TextView
    private lateinit var botonDescargar: Button
    private lateinit var botonCsv: Button
    /**
     * Selected month, pinned to day 1 at midnight. The arrow buttons add or subtract whole months,
     * so no day-of-month clamping can ever shift it.
     */
    private val mes = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    /**
     * PDF and CSV bytes from the last generar() call. They stay null until then, and cambiarMes()
     * clears them again so a download can never write data from another month.
     */
    private var pdf: ByteArray? = null
    private var csv: ByteArray? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = this
        Tema.cargar(d)
        val raiz = LinearLayout(d).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 16), dp(d, 16), dp(d, 16), dp(d, 24))
            setBackgroundColor(FONDO)
        }
        raiz.addView(texto(d, "Registro de jornada laboral", 20f, TEXTO))

        val selector = LinearLayout(d).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Each arrow changes the month in place and then calls cambiarMes(), which refreshes the
        // label and throws away anything already generated.
        selector.addView(crearBoton(d, "‹", LINEA) { mes.add(Calendar.MONTH, -1); cambiarMes() },
            LinearLayout.LayoutParams(dp(d, 56), ViewGroup.LayoutParams.WRAP_CONTENT))
        etiquetaMes = texto(d, "", 17f, TEXTO)
        selector.addView(etiquetaMes,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        selector.addView(crearBoton(d, "›", LINEA) { mes.add(Calendar.MONTH, 1); cambiarMes() },
            LinearLayout.LayoutParams(dp(d, 56), ViewGroup.LayoutParams.WRAP_CONTENT))
        raiz.addView(selector, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 12) })

        raiz.addView(crearBoton(d, "Generar registro", VERDE) { generar() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 16) })

        botonDescargar = crearBoton(d, "Descargar PDF", LINEA) { descargar() }
        botonDescargar.isEnabled = false
        raiz.addView(botonDescargar,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 8) })

        botonCsv = crearBoton(d, "Descargar CSV (Excel)", LINEA) { descargarCsv() }
        botonCsv.isEnabled = false
        raiz.addView(botonCsv,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 8) })

        estado = texto(d, "", 14f, MUTE)
        raiz.addView(estado, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(d, 16) })

        val scroll = ScrollView(d).apply {
            setBackgroundColor(FONDO)
            addView(raiz)
        }
        setContentView(scroll)
        // Sets the first label and leaves both download buttons disabled until the user generates
        // a report.
        cambiarMes()
    }

    /**
     * Runs on start and after every month change. It resets the label, clears the cached output
     * and disables the downloads, so the user has to press "Generar registro" again.
     */
    private fun cambiarMes() {
        etiquetaMes.text =
            SimpleDateFormat("MMMM yyyy", Locale("es", "ES")).format(mes.time)
        pdf = null
        csv = null
        botonDescargar.isEnabled = false
        botonCsv.isEnabled = false
        estado.text = ""
    }

    /**
     * Computes the month once and builds both exports from the same list, so the PDF, the CSV and
     * the status line always agree. The PDF heading reuses the label text that is on screen.
     */
    private fun generar() {
        val dias = construirMes(mes.get(Calendar.YEAR), mes.get(Calendar.MONTH))
        pdf = generarPdf(dias, etiquetaMes.text.toString())
        csv = generarCsv(dias)
        // A day counts as worked only if it has at least one closed entry/exit pair. Days that
        // only have jobs logged do not count.
        val trabajados = dias.count { it.horas > 0 }
        val totalHoras = dias.sumOf { it.horas }
        estado.text = "Registro listo: $trabajados días trabajados · ${fmtHoras(totalHoras)}"
        botonDescargar.isEnabled = true
        botonCsv.isEnabled = true
    }

    // ---------------- CSV (abre en Excel) ----------------

    private fun generarCsv(dias: List<DiaRegistro>): ByteArray {
        val sb = StringBuilder()
        sb.append("\uFEFF")  // BOM para que Excel reconozca eñes y acentos
        // Semicolon separator, and every row ends in CRLF.
        sb.append("Fecha;Día;Entrada;Salida;Horas;Trabajos\r\n")
        for (r in dias) {
            val fila = listOf(
                r.fecha, r.nombreDia, r.entrada, r.salida,
                String.format(Locale("es", "ES"), "%.2f", r.horas),
                r.trabajos.joinToString(" | ")
            )
            // Each field is quoted. A job text such as a"b is written as "a""b".
            sb.append(fila.joinToString(";") { campoCsv(it) }).append("\r\n")
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    // Cada campo va entre comillas, duplicando las comillas internas, para que
    // un ';' dentro del texto no desplace las columnas al abrir en Excel.
    private fun campoCsv(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * Opens the system create-document picker with a suggested name like
     * registro-jornada-2024-03.csv. The actual write happens later, in onActivityResult.
     */
    private fun descargarCsv() {
        val nombre = "registro-jornada-" +
                SimpleDateFormat("yyyy-MM", Locale.US).format(mes.time) + ".csv"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/csv"
            putExtra(Intent.EXTRA_TITLE, nombre)
        }
        startActivityForResult(intent, PETICION_CSV)
    }

    /**
     * Same flow as descargarCsv, but for the PDF and with its own request code.
     */
    private fun descargar() {
        val nombre = "registro-jornada-" +
                SimpleDateFormat("yyyy-MM", Locale.US).format(mes.time) + ".pdf"
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            putExtra(Intent.EXTRA_TITLE, nombre)
        }
        startActivityForResult(intent, PETICION_GUARDAR)
    }

    /**
     * Writes the cached bytes to the URI the user picked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the dialog was cancelled or returned no URI, nothing is written.
        if (resultCode != Activity.RESULT_OK || data?.data == null) return
        // An unknown request code, or a cache still null, ends the call with no message.
        val bytes = when (requestCode) {
            PETICION_GUARDAR -> pdf
            PETICION_CSV -> csv
            else -> null
        } ?: return
        try {
            // If openOutputStream returns null, nothing is written and no error toast is shown.
            // use{} closes the stream even when write throws.
            contentResolver.openOutputStream(data.data!!)?.use { it.write(bytes) }
            Toast.makeText(this, "PDF guardado", Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
            Toast.makeText(this, "No se ha podido guardar el PDF", Toast.LENGTH_SHORT).show()
        }
    }

    // ---------------- Cálculo del mes ----------------

    private fun construirMes(anio: Int, mesNum: Int): List<DiaRegistro> {
        // Punches are sorted by time so that entries and exits pair up in chronological order.
        // Jobs are filtered per day below.
        val picadas = Datos.picadas(this).sortedBy { it.cuando }
        val trabajos = Datos.trabajos(this)
        val hora = SimpleDateFormat("HH:mm", Locale.US)
        val diaSemana = SimpleDateFormat("EEE", Locale("es", "ES"))
        val fechaFmt = SimpleDateFormat("dd/MM/yyyy", Locale.US)
        // Only used to get the month length: 28 to 31 days, depending on the year for February.
        val c = Calendar.getInstance().apply { set(anio, mesNum, 1) }
        val ultimoDia = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        val resultado = mutableListOf<DiaRegistro>()

        for (dia in 1..ultimoDia) {
            // Midnight of each day. End of day is computed with a calendar add of one day, not by
            // adding 24 h, so days with a clock change still get their real 23 h or 25 h span.
            val inicioDia = Calendar.getInstance().apply {
                set(anio, mesNum, dia, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val ini = inicioDia.timeInMillis
            val fin = (inicioDia.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis

            var horasMs = 0L
            var entrada: Long? = null
            var salida: Long? = null
            var entradaPendiente: Long? = null
            // Every punch is scanned for every day, and those outside [ini, fin) are skipped.
            for (p in picadas) {
                if (p.cuando < ini || p.cuando >= fin) continue
                // A new entry replaces any entry still open, so only the latest entry before an
                // exit counts. The first entry of the day is still kept as the displayed start
                // time.
                if (p.entrada) {
                    entradaPendiente = p.cuando
                    if (entrada == null) entrada = p.cuando
                } else entradaPendiente?.let {
                    horasMs += p.cuando - it
                    salida = p.cuando
                    entradaPendiente = null
                }
            }

            // Job texts registered in this day, in time order. They feed the CSV column, the PDF
            // detail column and the task count in the chart.
            val textosTrabajos = trabajos
                .filter { it.cuando in ini until fin }
                .sortedBy { it.cuando }
                .map { it.texto }

            val diaSem = Calendar.getInstance().apply { timeInMillis = ini }
                .get(Calendar.DAY_OF_WEEK)

            resultado += DiaRegistro(
                dia = dia,
                fecha = fechaFmt.format(Date(ini)),
                nombreDia = diaSemana.format(Date(ini)),
                finde = diaSem == Calendar.SATURDAY || diaSem == Calendar.SUNDAY,
                entrada = entrada?.let { hora.format(Date(it)) } ?: "—",
                salida = salida?.let { hora.format(Date(it)) } ?: "—",
                horas = horasMs / 3_600_000.0,
                trabajos = textosTrabajos
            )
        }
        return resultado
    }

    // ---------------- Generación del PDF ----------------

    private fun generarPdf(dias: List<DiaRegistro>, etiquetaMes: String): ByteArray {
        // Two A4 pages (595×842 points): the cover page with the chart and summary, then the daily
        // table. Each page has to be finished before the next one starts, and writeTo must come
        // before close.
        val doc = PdfDocument()
        // Portada: cabecera, gráfica diaria y resumen del mes
        val p1 = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        dibujarPortada(p1.canvas, dias, etiquetaMes)
        doc.finishPage(p1)
        // Anexo detallado (portrait)
        val p2 = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 2).create())
        dibujarDetalle(p2.canvas, dias, etiquetaMes)
        doc.finishPage(p2)
        val salida = ByteArrayOutputStream()
        doc.writeTo(salida)
        doc.close()
        return salida.toByteArray()
    }

    /**
     * Draws fixed positions on a 595-point-wide page. The y coordinate grows downward, so bigger
     * values sit lower on the page.
     */
    private fun dibujarPortada(c: Canvas, dias: List<DiaRegistro>, etiquetaMes: String) {
        pdfTexto(c, "Registro de jornada laboral", 40f, 50f, 18f, VERDE_PDF, negrita = true)
        pdfTexto(c, etiquetaMes, 40f, 72f, 13f)
        pdfLinea(c, 40f, 82f, 555f, 82f, VERDE_PDF, 2f)

        // Datos que se rellenan a mano
        pdfTexto(c, "Trabajador:", 40f, 110f, 10f, GRIS_PDF)
        // Blank underlines where the worker, company and CIF are filled in by hand.
        pdfLinea(c, 110f, 114f, 290f, 114f)
        pdfTexto(c, "Empresa:", 320f, 110f, 10f, GRIS_PDF)
        pdfLinea(c, 375f, 114f, 555f, 114f)
        pdfTexto(c, "CIF:", 320f, 134f, 10f, GRIS_PDF)
        pdfLinea(c, 350f, 138f, 555f, 138f)

        val horas = dias.map { it.horas }
        val tareas = dias.map { it.trabajos.size.toDouble() }
        // The hours axis top is rounded up to an even number, with a minimum of 10. A maximum of
        // 9.3 h gives 10, and 11.2 h gives ceil(5.6)·2 = 12.
        val maxH = max(10.0, ceil((horas.maxOrNull() ?: 0.0) / 2.0) * 2.0)
        // The jobs axis top is rounded up to a multiple of 5, with a minimum of 5. Seven jobs on
        // the busiest day gives 10.
        val maxT = max(5.0, ceil((tareas.maxOrNull() ?: 0.0) / 5.0) * 5.0)

        // Gráfica horizontal con dos ejes: horas y número de trabajos por día
        val izq = 60f
        val der = 535f
        val arriba = 190f
        val abajo = 330f
        val n = dias.size
        pdfTexto(c, "Horas y trabajos por día", 40f, 160f, 12f, NEGRO, negrita = true)
        pdfLinea(c, 300f, 156f, 312f, 156.1f, VERDE_PDF, 8f)
        pdfTexto(c, "Horas trabajadas", 316f, 160f, 9f)
        pdfLinea(c, 420f, 156f, 432f, 156.1f, NARANJA_PDF, 8f)
        pdfTexto(c, "Trabajos realizados", 436f, 160f, 9f)
        pdfTexto(c, "Horas", izq, 186f, 8f, GRIS_PDF)
        pdfTexto(c, "Trabajos", der, 186f, 8f, GRIS_PDF, false, Paint.Align.RIGHT)
        // Six grid lines from y = 330 up to 190, 28 points apart. Each one is labelled with a
        // fifth of maxH on the left and a fifth of maxT on the right.
        for (i in 0..5) {
            val y = abajo - (abajo - arriba) * i / 5
            pdfLinea(c, izq, y, der, y, GRIS_CLARO_PDF, 0.5f)
            pdfTexto(c, String.format(Locale.US, "%.0f", maxH * i / 5), izq - 6f, y + 3f, 8f, GRIS_PDF, false, Paint.Align.RIGHT)
            pdfTexto(c, String.format(Locale.US, "%.0f", maxT * i / 5), der + 6f, y + 3f, 8f, GRIS_PDF)
        }
        // Spreads the days across 60..535. n is the length of the month, so n − 1 is never zero.
        // With 30 days, x(29) = 535 and x(1) ≈ 76.4.
        fun x(i: Int) = izq + (der - izq) * i / (n - 1)
        // Maps a value onto the 190..330 band. 0 lands on the baseline and the axis maximum lands
        // on the top line. For example, 5 h with maxH 10 gives y = 260.
        fun yH(h: Double) = (abajo - (abajo - arriba) * h / maxH).toFloat()
        fun yT(t: Double) = (abajo - (abajo - arriba) * t / maxT).toFloat()
        for (i in 0 until n) {
            pdfTexto(c, "${i + 1}", x(i), abajo + 12f, 7f, GRIS_PDF, false, Paint.Align.CENTER)
        }
        // Each segment joins day i to day i+1, so the last day only starts no segment.
        for (i in 0 until n) {
            if (i < n - 1) {
                pdfLinea(c, x(i), yH(horas[i]), x(i + 1), yH(horas[i + 1]), VERDE_PDF, 2f)
                pdfLinea(c, x(i), yT(tareas[i]), x(i + 1), yT(tareas[i + 1]), NARANJA_PDF, 2f)
            }
        }
        val punto = Paint(Paint.ANTI_ALIAS_FLAG)
        punto.color = VERDE_PDF
        // The dots are drawn after the lines so they sit on top of them.
        for (i in 0 until n) c.drawCircle(x(i), yH(horas[i]), 2.2f, punto)
        punto.color = NARANJA_PDF
        for (i in 0 until n) c.drawCircle(x(i), yT(tareas[i]), 2.2f, punto)

        // Resumen del mes
        val trabajados = dias.count { it.horas > 0 }
        pdfTexto(c, "Resumen del mes", 40f, 380f, 12f, VERDE_PDF, negrita = true)
        pdfTexto(c, "Días trabajados: $trabajados", 40f, 400f, 11f)
        pdfTexto(c, "Horas totales: ${fmtHoras(horas.sum())}", 40f, 416f, 11f)
        pdfTexto(
            c,
            "Las horas son el tiempo entre la entrada y la salida registradas en la app.",
            40f, 440f, 8f, GRIS_PDF
        )
    }

    /**
     * Writes one row per day, 16 points apart, starting at y = 100. A 31-day month puts the last
     * row at 580 and the total at 608, which stays above the stamp box at 700.
     */
    private fun dibujarDetalle(c: Canvas, dias: List<DiaRegistro>, etiquetaMes: String) {
        pdfTexto(c, "Detalle diario · $etiquetaMes", 40f, 50f, 14f, VERDE_PDF, negrita = true)
        pdfLinea(c, 40f, 60f, 555f, 60f, VERDE_PDF, 1.5f)

        // Columnas: fecha, día, entrada, salida, horas, trabajos
        val col = floatArrayOf(40f, 110f, 160f, 215f, 270f, 330f)
        val cab = arrayOf("Fecha", "Día", "Entrada", "Salida", "Horas", "Trabajos realizados")
        cab.forEachIndexed { i, t -> pdfTexto(c, t, col[i], 80f, 9f, GRIS_PDF, negrita = true) }
        pdfLinea(c, 40f, 86f, 555f, 86f, GRIS_PDF, 0.8f)

        var y = 100f
        for (d in dias) {
            // Only weekend days with no hours and no jobs are greyed out. Any weekend activity
            // prints in black.
            val gris = d.finde && d.horas == 0.0 && d.trabajos.isEmpty()
            val tinta = if (gris) GRIS_CLARO_PDF else NEGRO
            pdfTexto(c, d.fecha, col[0], y, 8f, tinta)
            pdfTexto(c, d.nombreDia, col[1], y, 8f, tinta)
            pdfTexto(c, d.entrada, col[2], y, 8f, tinta)
            pdfTexto(c, d.salida, col[3], y, 8f, tinta)
            pdfTexto(c, if (d.horas > 0) fmtHoras(d.horas) else "—", col[4], y, 8f, tinta)
            // The jobs column is cut to 40 characters so it does not run past the right margin.
            pdfTexto(c, recortar(d.trabajos.joinToString(", "), 40), col[5], y, 8f, tinta)
            y += 16f
        }

        // The rule is drawn 2 points below the last row, and the total line sits 12 points under
        // it.
        y += 8f
        pdfLinea(c, 40f, y - 10f, 555f, y - 10f, GRIS_PDF, 0.8f)
        val trabajados = dias.count { it.horas > 0 }
        val totalHoras = dias.sumOf { it.horas }
        pdfTexto(
            c, "Total: $trabajados días trabajados · ${fmtHoras(totalHoras)}",
            40f, y + 4f, 10f, NEGRO, negrita = true
        )

        // Bloque de sello (rectángulo) y firmas
        val sello = Paint(Paint.ANTI_ALIAS_FLAG)
        sello.style = Paint.Style.STROKE
        sello.strokeWidth = 1f
        sello.color = GRIS_CLARO_PDF
        // Empty stamp box centred on x = 437.5. The label's x of 437 is what centres it.
        c.drawRect(RectF(320f, 700f, 555f, 780f), sello)
        pdfTexto(c, "Sello de la empresa", 437f, 745f, 8f, GRIS_CLARO_PDF, false, Paint.Align.CENTER)

        pdfLinea(c, 40f, 810f, 260f, 810f)
        pdfTexto(c, "Firma del trabajador", 40f, 824f, 8f, GRIS_PDF)
        pdfLinea(c, 320f, 810f, 555f, 810f)
        pdfTexto(c, "Firma de la empresa", 320f, 824f, 8f, GRIS_PDF)
    }
}

/** Horas redondeadas a 2 decimales (8,25 h). */
private fun fmtHoras(h: Double): String = String.format(Locale("es", "ES"), "%.2f h", h)

/** Recorta un texto que se sale del ancho. */
private fun recortar(s: String, max: Int): String = if (s.length <= max) s else s.take(max - 1) + "…"

/**
 * Opaque ARGB colours written as Long literals and narrowed to Int, which is the type Paint.color
 * takes.
 */
private const val VERDE_PDF = 0xFF2F6F4F.toInt()
private const val GRIS_PDF = 0xFF5F6B66.toInt()
private const val GRIS_CLARO_PDF = 0xFF9AA5A0.toInt()
private const val NARANJA_PDF = 0xFFB9531A.toInt()
private const val NEGRO = 0xFF000000.toInt()

/**
 * A new Paint is built for every call, so the colour, size, weight and alignment of one text never
 * carry over to the next. With RIGHT or CENTER alignment, x is the right edge or the centre of the
 * text.
 */
private fun pdfTexto(c: Canvas, s: String, x: Float, y: Float, tam: Float,
                     color: Int = NEGRO, negrita: Boolean = false,
                     alinear: Paint.Align = Paint.Align.LEFT) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = tam; this.color = color; isFakeBoldText = negrita; textAlign = alinear }
    c.drawText(s, x, y, p)
}

/**
 * Like pdfTexto, each line gets its own Paint, with the stroke width in points.
 */
private fun pdfLinea(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int = NEGRO, grosor: Float = 1f) {
    c.drawLine(x1, y1, x2, y2, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = grosor })
}
