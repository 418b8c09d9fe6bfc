/*
 * Tests syncing with the server by calling SincroWorker.doWork directly on the test thread.
 * @Before starts the server, logs in and gives the emulated network Internet capability, so
 * Sincronizacion.hayConexion passes. The tests check three things: pending data is uploaded and
 * marked, rejected items stay pending, and work is retried while the server is down. They also
 * check that CuentaActivity can restore an emptied phone from the server.
 */
package com.zensarex.picadas

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SincronizacionTest {
    /**
     * A fixed day is used, so the JSON expected from the server can include the exact instants of
     * 8:00 and 16:30.
     */
    private val dia = "20250303"
    private val entrada = instanteDia(dia, 8, 0)
    private val salida = instanteDia(dia, 16, 30)

    @Before fun servidor() {
        ServidorPrueba.arrancar()
        entrar()
        conRed()
    }

    /**
     * Builds the worker with empty input and runs it synchronously, returning its Result.
     */
    private fun sincronizar() = SincroWorker(app, WorkerParameters(Data.Builder().build())).doWork()

    /** Fichajes de un día, un trabajo con foto, otro borrado, una nota y los ajustes. */
    private fun apuntar() {
        // A 40×30 PNG is written to disk, so the job's photo exists and can be read during upload.
        val f = File(app.filesDir, "foto.png")
        f.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Datos.anadirPicada(app, true, entrada)
        Datos.anadirPicada(app, false, salida)
        Datos.anadirTrabajo(app, Trabajo(1L, entrada, "Cambiar el grifo", listOf(Uri.fromFile(f).toString())))
        // Job 2 is added and then deleted, so a deletion is waiting to be sent.
        Datos.anadirTrabajo(app, Trabajo(2L, entrada, "Sobra", emptyList()))
        Datos.eliminarTrabajo(app, 2L)
        Notas.anadir(app, dia, "Llamar al cliente", emptyList())
        // The test expects null back when saving 45 and 15. The restore test later reads these
        // back as break and notice minutes.
        assertEquals(null, Ajustes.guardar(app, 45, 15))
    }

    @Test
    fun subeLoPendienteYLoMarca() {
        apuntar()
        // A full successful run leaves nothing pending and nothing rejected.
        assertEquals(Result.success(), sincronizar())
        assertEquals(0, Sincronizacion.pendientesTotal(app))
        assertEquals(0, Datos.rechazados(app))
        val d = Servidor.llamar(app, "datos").datos
        // The server holds both punches in their original order, with the exact instants.
        assertEquals("[{\"entrada\":true,\"cuando\":$entrada},{\"entrada\":false,\"cuando\":$salida}]",
            d.getJSONArray("picadas").toString())
        // Only job 1 is on the server. Its id is sent as the string "1", with a count of one
        // photo.
        assertEquals("[{\"id\":\"1\",\"texto\":\"Cambiar el grifo\",\"fotos\":1,\"cuando\":$entrada}]",
            d.getJSONArray("trabajos").toString())
        assertEquals("Llamar al cliente", d.getJSONArray("notas").getJSONObject(0).getString("texto"))
        // The deleted job arrives only as a deletion of type "t" with id "2".
        assertEquals("[{\"tipo\":\"t\",\"id\":\"2\"}]", d.getJSONArray("borrados").toString())
        // La foto llega como JPEG.
        val foto = Base64.decode(Servidor.llamar(app, "foto", null, "1", "&tipo=t&n=0").datos.getString("foto"), 0)
        assertEquals(40, BitmapFactory.decodeByteArray(foto, 0, foto.size).width)
    }

    @Test
    fun loRechazadoQuedaPendienteYSinServidorNoSeMarcaNada() {
        // Una foto que ya no se puede leer: el trabajo se rechaza, lo demás sube.
        val perdida = Uri.fromFile(File(app.filesDir, "borrada.jpg")).toString()
        // The photo's file was never created, so this job cannot be uploaded.
        Datos.anadirTrabajo(app, Trabajo(3L, entrada, "Sin foto", listOf(perdida)))
        Datos.anadirPicada(app, true, entrada)
        // The run still succeeds. The punch is uploaded, while the job counts as rejected and
        // stays not uploaded, leaving 1 pending.
        assertEquals(Result.success(), sincronizar())
        assertEquals(1, Datos.rechazados(app))
        assertFalse(Datos.trabajos(app).single().subido)
        assertEquals(1, Sincronizacion.pendientesTotal(app))

        // With the server stopped, the worker asks for a retry, leaves the new punch unmarked and
        // reports 3 items pending.
        ServidorPrueba.parar()
        Datos.anadirPicada(app, false, salida)
        assertEquals(Result.retry(), sincronizar())
        assertFalse(Datos.picadas(app).last().subida)
        assertEquals(3, Sincronizacion.pendientesTotal(app))
    }

    @Test
    fun restaurarTraeLoDelServidor() {
        apuntar()
        assertEquals(Result.success(), sincronizar())
        // Un móvil vacío con la misma sesión.
        val token = Servidor.token(app)
        // The token is read before the three preference stores are cleared and saved again
        // afterwards, so only the session survives the wipe.
        for (n in listOf("picadas", "picadas_notas", "picadas_ajustes")) app.getSharedPreferences(n, 0).edit().clear().commit()
        Servidor.guardarToken(app, token)

        val a = Robolectric.buildActivity(CuentaActivity::class.java).setup().get()
        pulsar(a, "Restaurar datos del servidor")
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        // The restore runs off the main thread. The test waits until the latest dialog shows the
        // success message.
        esperar { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == "Datos restaurados desde el servidor." }

        // The punches come back in order. The job's photo is downloaded to restaurados/t_1_0.jpg
        // and decodes as an image. The note and both settings return. Restored punches are marked
        // as uploaded, so the next sync does not send them again.
        assertEquals(listOf(entrada, salida), Datos.picadas(app).map { it.cuando })
        val t = Datos.trabajos(app).single()
        assertEquals("Cambiar el grifo", t.texto)
        val foto = File(app.filesDir, "restaurados/t_1_0.jpg")
        assertEquals(listOf(Uri.fromFile(foto).toString()), t.fotos)
        assertNotNull(foto.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) })
        assertEquals("Llamar al cliente", Notas.todas(app).single().texto)
        assertEquals(listOf(45, 15), listOf(Ajustes.descansoMinutos(app), Ajustes.antelacionMinutos(app)))
        assertTrue(Datos.picadas(app).all { it.subida })
    }
}
