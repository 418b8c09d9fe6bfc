/*
 * Robolectric tests of the work calendar, the personal calendar and deleting a whole day. Every
 * test runs against a freshly started test server. Days are built on the 15th of a month and
 * recorded locally through Datos. Each screen is then built and driven by the labels of its
 * buttons. Deleting a day also syncs first, so the check covers both local removal and the
 * server's record of the deletion.
 */
package com.zensarex.picadas

import android.app.AlertDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CalendarioTest {
    /**
     * Each test gets a new test server, so no data from another test is seen by the server.
     */
    @Before fun servidor() = ServidorPrueba.arrancar()

    // El día 15 de este mes más `meses`, como clave AAAAMMDD.
    private fun dia15(meses: Int = 0) = claveDia(Calendar.getInstance().apply {
        add(Calendar.MONTH, meses); set(Calendar.DAY_OF_MONTH, 15)
    }.timeInMillis)

    // Entrada 08:00, salida 12:30 y un trabajo a las 10:00.
    private fun apuntarDia(dia: String) {
        Datos.anadirPicada(app, true, instanteDia(dia, 8, 0))
        Datos.anadirPicada(app, false, instanteDia(dia, 12, 30))
        Datos.anadirTrabajo(app, Trabajo(7L, instanteDia(dia, 10, 0), "Cambiar el filtro", emptyList()))
    }

    // Espera a que se abra un diálogo distinto de `antes`.
    private fun siguiente(antes: Dialog?): AlertDialog {
        // Comparing with !== makes sure the dialog is a new one and not the one shown before. The
        // wait also needs that dialog to be showing.
        esperar { ShadowDialog.getLatestDialog().let { it !== antes && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun diaLaboralConSuDetalleYBorrarUnTrabajo() {
        apuntarDia(dia15())
        val a = Robolectric.buildActivity(CalendarioActivity::class.java).setup().get()
        pulsar(a, "15")
        // 08:00 to 12:30 gives 270 minutes, shown as 4 h 30 min.
        assertTrue(textos(a).containsAll(listOf("Entrada  08:00", "Salida  12:30",
            "Total: 4 h 30 min", "Cambiar el filtro")))
        pulsar(a, "Borrar")
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        assertFalse(textos(a).contains("Cambiar el filtro"))
        assertTrue(Datos.trabajos(app).isEmpty())
        // Deleting trabajo 7 queues it as "t:7" in the "borrados" queue for upload.
        assertEquals(listOf("t:7"), Datos.pendientesDeCola(app, "borrados"))
    }

    @Test
    fun notaConAvisoYNotaVaciaRechazada() {
        val a = Robolectric.buildActivity(CalendarioPersonalActivity::class.java).setup().get()
        val dia = dia15(1)
        // dia15(1) falls in next month, so the screen is moved forward one month before day 15 is
        // pressed.
        pulsar(a, "›")
        pulsar(a, "15")
        // With the text still empty, saving is refused with a toast and no note is stored.
        pulsar(a, "Guardar nota")
        assertEquals("Escribe el texto de la nota", ShadowToast.getTextOfLatestToast())
        assertTrue(Notas.todas(app).isEmpty())
        vistas(a.window.decorView).filterIsInstance<EditText>().single().setText("Llevar el coche")
        pulsar(a, "Guardar nota")
        val nota = Notas.delDia(app, dia).single()
        assertEquals("Llevar el coche", nota.texto)
        pulsar(a, "Poner aviso")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(9, 30)
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        assertEquals(instanteDia(dia, 9, 30), NotaAviso.cuando(app, nota.id))
        assertTrue(textos(a).containsAll(listOf("Llevar el coche", "Aviso: 09:30")))
    }

    @Test
    fun borrarDiaConElCodigoDelCorreo() {
        entrar()
        val dia = dia15()
        val (desde, hasta) = limitesDia(dia)
        apuntarDia(dia)
        // Robolectric no da Internet a su red: se la damos para subir el día.
        conRed()
        // The day is uploaded first, so the server also holds its picadas and trabajo when the day
        // is deleted.
        assertTrue(Sincronizacion.sincronizar(app))
        val a = Robolectric.buildActivity(CalendarioActivity::class.java).setup().get()
        pulsar(a, "15")
        pulsar(a, "Borrar día")
        val aviso = ShadowDialog.getLatestDialog()
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)   // «Enviarme el código»
        var d = siguiente(aviso)
        // The real code is taken from the last mail sent by the test server.
        val codigo = ServidorPrueba.ultimoCorreo("código: ")
        fun probar(c: String) {
            vistas(d.window!!.decorView).filterIsInstance<EditText>().single().setText(c)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()   // «Borrar el día»
        }
        // Un código equivocado vuelve a pedirlo y no borra nada.
        probar(if (codigo == "000000") "111111" else "000000")
        d = siguiente(d)
        assertTrue(shadowOf(d).message.startsWith("El código no es correcto."))
        // After the wrong code both picadas and the trabajo are still stored.
        assertEquals(2, Datos.picadas(app).size)
        assertEquals(1, Datos.trabajos(app).size)
        probar(codigo)
        // The right code deletes the day in the background, so the test waits until the local
        // picadas are gone.
        esperar { Datos.picadas(app).isEmpty() }
        assertTrue(Datos.trabajos(app).isEmpty())
        val s = Servidor.llamar(app, "datos").datos
        assertEquals(0, s.getJSONArray("picadas").length())
        assertEquals(0, s.getJSONArray("trabajos").length())
        val b = s.getJSONArray("borrados")
        // The server keeps a deletion of type "d" whose id is the day's limits, written as
        // desde-hasta.
        assertTrue((0 until b.length()).map { b.getJSONObject(it) }
            .any { it.getString("tipo") == "d" && it.getString("id") == "$desde-$hasta" })
    }
}
