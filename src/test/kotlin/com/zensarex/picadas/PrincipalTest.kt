/*
 * Tests MainActivity. Without a session it sends the user to LoginActivity, and the clock button
 * toggles between entry and exit. A newer published version blocks the screen and leads through
 * permission, download, hash check and installer. The theme can also be switched from the menu.
 * Each test starts the test server and, where it needs a session, saves a token with entrar(). The
 * @After method resets the global Tema.oscuro flag.
 */
package com.zensarex.picadas

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrincipalTest {
    /**
     * Tema.oscuro is shared static state. Without this reset, the dark theme chosen in the theme
     * test would carry into later tests.
     */
    @After fun temaClaro() { Tema.oscuro = false }

    @Test
    fun ficharEntradaYSalidaOVolverAEntrar() {
        ServidorPrueba.arrancar()
        // No entrar() call has saved a token yet, so the activity finishes itself and starts the
        // login screen.
        val fuera = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(fuera.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(fuera).nextStartedActivity.component!!.className)

        entrar()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // One press records an entry and relabels the button. The second records an exit, leaving
        // exactly two punches in order: true, then false.
        pulsar(a, "Fichar entrada")
        assertTrue(textos(a).contains("Fichar salida"))
        pulsar(a, "Fichar salida")
        assertEquals(listOf(true, false), Datos.picadas(a).map { it.entrada })
        assertTrue(textos(a).contains("Fichar entrada"))
    }

    @Test
    fun actualizarConLaVersionPublicada() {
        // A 40,000-byte file filled with repeating byte values is published as the new APK. It is
        // announced as version 2.0 with code 2.
        val apk = File.createTempFile("picadas", ".apk").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        ServidorPrueba.arrancar("--apk", apk.path, "--version", "2.0", "--codigo", "2")
        entrar()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        // The version check runs off the main thread, hence esperar. While an update is pending,
        // the clock button is hidden and Actualizacion.bloqueada reports true.
        esperar { textos(a).contains("Actualizar") }
        assertFalse(textos(a).contains("Fichar entrada"))
        assertTrue(Actualizacion.bloqueada(a))

        // Sin permiso para instalar, a los ajustes del sistema.
        pulsar(a, "Actualizar")
        // Without permission to install packages, the press opens the system screen for allowing
        // unknown app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)

        // This grants the install permission through the package manager shadow, so the next press
        // goes on to download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        pulsar(a, "Actualizar")
        esperar { textos(a).contains("Descarga completa. Confirma la instalación.") }
        // Robolectric tira lo escrito en la sesión: se compara lo que se le ha dado a escribir.
        assertTrue(apk.readBytes().contentEquals(File(app.cacheDir, "actualizacion.apk").readBytes()))
        // One installer session exists for the app's own package, and a broadcast aimed at
        // ActualizacionReceiver was sent for its result.
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == ActualizacionReceiver::class.java.name })

        // Con otra huella no llega al instalador.
        app.getSharedPreferences("actualizacion_picadas", 0).edit().putString("sha256", "0".repeat(64)).commit()
        // After the stored sha256 is overwritten, the app reports the mismatch. The session count
        // stays at 1, so no new install session was opened.
        pulsar(a, "Actualizar")
        esperar { textos(a).contains("No se ha podido actualizar: el archivo descargado no coincide con el publicado") }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        // El fallo del instalador se enseña al volver a la pantalla, una vez.
        ActualizacionReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        // The receiver's failure status is shown as a dialog on resume.
        // MainActivity.errorActualizacion is then cleared, so the message does not appear a second
        // time.
        ctl.pause().resume()
        assertEquals("No hay espacio en el móvil para instalar la actualización.",
            shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message.toString())
        assertNull(MainActivity.errorActualizacion)
    }

    @Test
    fun cambiarElTemaDesdeLaPantallaPrincipal() {
        ServidorPrueba.arrancar()
        entrar()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // onCreateOptionsMenu fills a RoboMenu, and the item with id 6 is chosen. The root content
        // view must then have a ColorDrawable of that exact colour.
        val menu = RoboMenu(a).also { a.onCreateOptionsMenu(it) }
        a.onOptionsItemSelected(menu.findItem(6))
        val raiz = a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals(0xFF12171B.toInt(), (raiz.background as ColorDrawable).color)
        // The flag is cleared by hand, and Tema.cargar must read the dark choice back from
        // storage.
        Tema.oscuro = false
        Tema.cargar(a)
        assertTrue(Tema.oscuro)
    }
}
