/*
 * Robolectric tests of the reminders: the aviso editor screen, the clock-in reminder worker,
 * saving settings against the test server, and the long-break and note-reminder workers. Each
 * worker is built directly and its doWork() is called on the test thread, so nothing is scheduled.
 * Each check then reads the posted notifications from the shadow NotificationManager.
 * nm.cancelAll() is called between two runs of a worker so that the next assertion sees only what
 * the second run posted.
 */
package com.zensarex.picadas

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.WorkerParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AvisosTest {
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * Notifications start enabled before every test, so whatever a worker posts is recorded and
     * can be read by mostradas().
     */
    @Before fun notificaciones() = shadowOf(nm).setNotificationsEnabled(true)

    /** Título y texto de las notificaciones mostradas. */
    private fun mostradas() = shadowOf(nm).allNotifications.map {
        it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT)
    }

    private fun datos(clave: String, id: Long) =
        WorkerParameters(Data.Builder().putLong(clave, id).build())

    @Test
    fun guardarUnAvisoNuevoDeDosDias() {
        // setup() takes the activity through onCreate and onResume, so the list and the settings
        // rows already exist when the buttons are pressed.
        val a = Robolectric.buildActivity(RecordatorioActivity::class.java).setup().get()
        pulsar(a, "Añadir aviso")
        // De lunes a viernes se queda en lunes y viernes.
        listOf("M", "X", "J").forEach { pulsar(a, it) }
        assertTrue(textos(a).contains("lunes y viernes"))
        pulsar(a, "Guardar")
        assertEquals("Avisos guardados", ShadowToast.getTextOfLatestToast())
        // The new aviso starts at Monday to Friday (0b11111, bit 0 is Monday). Tapping M, X and J
        // flips bits 1, 2 and 3, which leaves 0b10001 (bits 0 and 4). That is the
        // Monday-and-Friday text checked above, and the first aviso gets id 1.
        assertEquals(listOf(Aviso(1, 8, 0, activo = true, dias = 0b10001)), Recordatorio.todos(app))
    }

    @Test
    fun elAvisoDeFicharSaltaSoloSiSeEstaFuera() {
        val ahora = Calendar.getInstance()
        // The aviso is set for the current hour and minute, with dias = 127 setting all seven day
        // bits. Between the two worker runs the only thing that changes is the clock-in added
        // below.
        val aviso = Aviso(3, ahora.get(Calendar.HOUR_OF_DAY), ahora.get(Calendar.MINUTE), true,
            mensaje = "Ficha la entrada", dias = 127)
        Recordatorio.guardarTodos(app, listOf(aviso))
        val trabajo = { RecordatorioWorker(app, WorkerParameters(
            Data.Builder().putInt(Recordatorio.CLAVE_ID, 3).build())).doWork() }
        trabajo()
        assertEquals(listOf("Hora de fichar" to "Ficha la entrada"), mostradas())
        nm.cancelAll()
        // An entrada at this moment puts the user inside, and the same worker run must now post
        // nothing.
        Datos.anadirPicada(app, true, System.currentTimeMillis())
        trabajo()
        assertEquals(emptyList<Any>(), mostradas())
    }

    @Test
    fun guardarAjustesSoloSiElServidorLosAcepta() {
        // Sin licencia en vigor el servidor rechaza los ajustes: se queda lo de antes.
        ServidorPrueba.arrancar("--dias-prueba", "0")
        entrar()
        var a = Robolectric.buildActivity(RecordatorioActivity::class.java).setup().get()
        pulsar(a, "120 min")
        pulsar(a, "Guardar ajustes")
        esperar { textos(a).contains("La licencia no está en vigor. Actívala en la web para seguir.") }
        // The rejected save leaves the stored descanso at 90, not the 120 picked on screen.
        assertEquals(90, Ajustes.descansoMinutos(app))

        // Restarted without extra options, the server accepts the settings. Both the local values
        // and the server's stored "ajustes" are checked.
        ServidorPrueba.arrancar()
        entrar()
        a = Robolectric.buildActivity(RecordatorioActivity::class.java).setup().get()
        pulsar(a, "120 min")
        pulsar(a, "30 min antes")
        pulsar(a, "Guardar ajustes")
        esperar { textos(a).contains("Ajustes guardados.") }
        assertEquals(120 to 30, Ajustes.descansoMinutos(app) to Ajustes.antelacionMinutos(app))
        val enServidor = Servidor.llamar(app, "datos").datos.getJSONObject("ajustes")
        assertEquals(120, enServidor.getInt("descanso_minutos"))
        assertEquals(30, enServidor.getInt("antelacion_minutos"))
    }

    @Test
    fun avisosDeDescansoLargoYDeNotas() {
        // Descanso largo: avisa estando fuera, con el descanso de los ajustes; no estando dentro.
        Ajustes.guardarLocal(app, 120, 5)
        // There are no picadas, so the user counts as outside. The 120-minute descanso from
        // guardarLocal appears in the title as 2 h 00 min.
        AvisoDescansoWorker(app, WorkerParameters(Data.EMPTY)).doWork()
        assertEquals("Llevas 2 h 00 min fuera", mostradas().single().first)
        nm.cancelAll()
        Datos.anadirPicada(app, true, System.currentTimeMillis())
        AvisoDescansoWorker(app, WorkerParameters(Data.EMPTY)).doWork()
        assertEquals(emptyList<Any>(), mostradas())

        // Nota con aviso dentro de 2 horas (lejos de la antelación, así no salta sola).
        val cuando = System.currentTimeMillis() + 2 * 3_600_000L
        val id = Notas.anadir(app, Datos.claveDia(cuando), "Llamar al taller", emptyList())
        assertTrue(NotaAviso.programar(app, id, cuando))
        NotaAvisoWorker(app, datos(NotaAviso.CLAVE_ID, id)).doWork()
        // The title says "En 5 minutos" because it uses the antelación of 5 saved by guardarLocal,
        // not the two hours still left.
        assertEquals(listOf("En 5 minutos: " + hora(cuando) to "Llamar al taller"), mostradas())
        // Once the note's worker has fired, NotaAviso no longer holds a time for that note.
        assertNull(NotaAviso.cuando(app, id))
        // Aviso quitado antes de que llegue su hora: no salta.
        nm.cancelAll()
        NotaAviso.programar(app, id, cuando)
        // The aviso is removed after being scheduled, so the worker that runs afterwards must post
        // nothing.
        NotaAviso.quitar(app, id)
        NotaAvisoWorker(app, datos(NotaAviso.CLAVE_ID, id)).doWork()
        assertEquals(emptyList<Any>(), mostradas())
    }
}
