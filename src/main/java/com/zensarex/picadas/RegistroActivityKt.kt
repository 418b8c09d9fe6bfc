package com.zensarex.picadas

import android.graphics.Canvas
import android.graphics.Paint
import java.util.Locale

/** Horas redondeadas a 2 decimales (8,25 h). */
private fun fmtHoras(h: Double): String = String.format(Locale("es", "ES"), "%.2f h", h)

/** Recorta un texto que se sale del ancho. */
private fun recortar(s: String, max: Int): String = if (s.length <= max) s else s.take(max - 1) + "…"

/**
 * ARGB colours with full alpha. The literals are Long, and toInt keeps their bit pattern.
 */
private const val VERDE_PDF = 0xFF2F6F4F.toInt()
private const val GRIS_PDF = 0xFF5F6B66.toInt()
private const val GRIS_CLARO_PDF = 0xFF9AA5A0.toInt()
private const val NARANJA_PDF = 0xFFB9531A.toInt()
private const val NEGRO = 0xFF000000.toInt()

/**
 * y is the text baseline. x is the left edge, centre or right edge, depending on alinear.
 */
private fun pdfTexto(c: Canvas, s: String, x: Float, y: Float, tam: Float,
                     color: Int = 0xFF000000.toInt(), negrita: Boolean = false,
                     alinear: Paint.Align = Paint.Align.LEFT) {
    // A fresh Paint on every call, so no style carries over between texts.
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = tam; this.color = color; isFakeBoldText = negrita; textAlign = alinear }
    c.drawText(s, x, y, p)
}

/**
 * Stroke width is in PDF canvas units.
 */
private fun pdfLinea(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int = 0xFF000000.toInt(), grosor: Float = 1f) {
    c.drawLine(x1, y1, x2, y2, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; strokeWidth = grosor })
}
