/*
 * Draws a circular progress ring with a bold main text centred inside and a smaller text below it.
 * poner stores the values and requests a redraw, and onDraw derives stroke width, margins and text
 * sizes from the current view width on each pass.
 */
package com.zensarex.picadas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class RingView(c: Context) : View(c) {
    private var fraccion = 0f
    private var principal = ""
    private var secundario = ""
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = LINEA; strokeCap = Paint.Cap.ROUND }
    private val progreso = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = VERDE; strokeCap = Paint.Cap.ROUND }
    private val txt = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TEXTO; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val txt2 = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = MUTE; textAlign = Paint.Align.CENTER }

    fun poner(f: Float, a: String, b: String) {
        // The fraction is clamped, so 1.4 draws a full ring and -0.2 draws only the grey base.
        fraccion = f.coerceIn(0f, 1f); principal = a; secundario = b; invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val grosor = width * 0.07f
        base.strokeWidth = grosor; progreso.strokeWidth = grosor
        // Half the stroke plus 4 px keeps the thick rounded stroke inside the view bounds.
        val m = grosor / 2 + 4
        val rect = RectF(m, m, width - m, height - m)
        // Starting at -90 degrees puts zero at the top; a fraction of 0.25 sweeps 90 degrees
        // clockwise.
        canvas.drawArc(rect, -90f, 360f, false, base)
        if (fraccion > 0f) canvas.drawArc(rect, -90f, 360f * fraccion, false, progreso)
        txt.textSize = width * 0.13f; txt2.textSize = width * 0.06f
        val cx = width / 2f; val cy = height / 2f
        // Shifting the baseline by half of ascent plus descent centres the text vertically on cy.
        canvas.drawText(principal, cx, cy - (txt.descent() + txt.ascent()) / 2, txt)
        canvas.drawText(secundario, cx, cy + width * 0.12f, txt2)
    }
}
