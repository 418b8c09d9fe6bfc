/*
 * Tests two things. The first is saving and editing jobs through NuevoTrabajoActivity and the
 * Datos store. The second is how Jornada.resumen pairs clock-ins with clock-outs. abrir starts the
 * screen, either empty or on an existing job. escribir fills its only text field. The shared
 * pulsar and textos helpers click buttons and read labels, and the results are checked by reading
 * Datos back.
 */
package com.zensarex.picadas

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DatosTest {
    /**
     * With a null id no extra is added, so the screen opens for a new job. With an id, the Long is
     * put under "id", and the screen shows that job's text, as the edit test checks. setup() takes
     * the activity through create, start and resume.
     */
    private fun abrir(id: Long? = null): Activity = Robolectric.buildActivity(NuevoTrabajoActivity::class.java,
        Intent(app, NuevoTrabajoActivity::class.java).apply { id?.let { putExtra("id", it) } }).setup().get()

    /**
     * single() fails the test if the screen has no EditText or more than one.
     */
    private fun escribir(a: Activity, texto: String) =
        vistas(a.window.decorView).filterIsInstance<EditText>().single().setText(texto)

    @Test
    fun nuevoTrabajoSeGuardaYSeEdita() {
        val a = abrir()
        // A text of only spaces must count as empty: a toast is shown, nothing is stored and the
        // screen stays open.
        escribir(a, "   ")
        pulsar(a, "Guardar trabajo")
        assertEquals("Escribe una descripción", ShadowToast.getTextOfLatestToast())
        assertTrue(Datos.trabajos(app).isEmpty())
        assertFalse(a.isFinishing)

        escribir(a, "Cambiar el grifo")
        pulsar(a, "Guardar trabajo")
        assertTrue(a.isFinishing)
        val t = Datos.trabajos(app).single()
        assertEquals("Cambiar el grifo", t.texto)

        // Editar uno ya subido: mismo id y fecha, texto nuevo y otra vez pendiente.
        Datos.marcarTrabajoSubido(app, t.id)
        val b = abrir(t.id)
        assertTrue(textos(b).contains("Cambiar el grifo"))
        escribir(b, "Cambiar el grifo y la llave")
        pulsar(b, "Guardar cambios")
        val e = Datos.trabajos(app).single()
        // Comparing id and cuando as one pair checks in a single assertion that both survived the
        // edit.
        assertEquals(listOf(t.id, t.cuando), listOf(e.id, e.cuando))
        assertEquals("Cambiar el grifo y la llave", e.texto)
        // After an edit the job counts as not uploaded again, even though it was marked as
        // uploaded before.
        assertFalse(e.subido)
    }

    @Test
    fun jornadaEmparejaEntradasYSalidas() {
        // One hour in milliseconds, 3,600,000, so each instant reads as an hour of the day.
        val h = 3_600_000L
        // Salida sin entrada (1 h), entrada sustituida (2 h), tramos 3–5 y 6–8, entrada abierta a las 9.
        val p = listOf(Picada(false, 1 * h), Picada(true, 2 * h), Picada(true, 3 * h), Picada(false, 5 * h),
            Picada(true, 6 * h), Picada(false, 8 * h), Picada(true, 9 * h), Picada(false, 30 * h))
        // The last argument acts as the current time. Worked: the closed sessions 3–5 and 6–8 give
        // 4 h, and the open one from 9 to 10 adds 1 h, for 5 h. The clock-out at 30 h lies outside
        // the 0–24 h range, so it does not close the 9 h entry.
        val r = Jornada.resumen(p, 0, 24 * h, 10 * h)
        // The clock-out at 1 h has no entry and is dropped, and the entry at 2 h is replaced by
        // the one at 3 h.
        assertEquals(listOf(3 * h to 5 * h, 6 * h to 8 * h), r.trabajos.map { it.inicio to it.fin })
        // Breaks are the gaps between consecutive sessions, including the one from 8 h to the open
        // entry at 9 h.
        assertEquals(listOf(5 * h to 6 * h, 8 * h to 9 * h), r.descansos.map { it.inicio to it.fin })
        assertEquals(9 * h, r.abiertaDesde)
        assertEquals(5 * h, r.trabajadoMs)
        // La entrada abierta no pasa del final del rango.
        assertEquals(19 * h, Jornada.resumen(p, 0, 24 * h, 40 * h).trabajadoMs)
    }
}
