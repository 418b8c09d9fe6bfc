/*
 * Tests the session screens against the test server, which is restarted before each test. It
 * covers logging in from LoginActivity, the forced change after a temporary password, logging out
 * from CambiarClaveActivity, and the account screen of CuentaActivity. escribir finds a field by
 * its hint, and siguiente reads the class of the next activity the screen started. Server replies
 * arrive on other threads, so each step that waits for one goes through esperar.
 */
package com.zensarex.picadas

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SesionTest {
    /**
     * A fresh server per test means a token or password changed in one test does not reach the
     * next.
     */
    @Before fun servidor() = ServidorPrueba.arrancar()

    /**
     * first{} throws if no EditText has that exact hint, which fails the test.
     */
    private fun escribir(a: android.app.Activity, pista: String, valor: String) =
        vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint == pista }.setText(valor)

    /**
     * Reads the class name of the next started activity recorded by the shadow. The !! fails the
     * test if the intent has no component.
     */
    private fun siguiente(a: android.app.Activity) = shadowOf(a).nextStartedActivity.component!!.className

    @Test
    fun entrarConLaCuentaDelServidor() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Registrarse abre la web de registro en el navegador.
        pulsar(a, "Registrarse")
        // Registrarse must open a browser view intent on the registration page.
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://estudio-ejemplo.example/registro.php", web.dataString)
        // With both fields empty, pressing Entrar shows the prompt at once, without waiting.
        pulsar(a, "Entrar")
        assertTrue(textos(a).contains("Escribe tu usuario y tu contraseña."))
        escribir(a, "Correo o usuario", "prueba")
        escribir(a, "Contraseña", "mala")
        pulsar(a, "Entrar")
        // The wrong password is checked by the server, so the message only appears after the
        // reply, hence esperar.
        esperar { textos(a).contains("Usuario o contraseña incorrectos.") }
        escribir(a, "Contraseña", "clave-prueba-1")
        pulsar(a, "Entrar")
        // On success the screen finishes, a token is stored and MainActivity comes next.
        esperar { a.isFinishing }
        assertNotNull(Servidor.token(a))
        assertEquals(MainActivity::class.java.name, siguiente(a))
    }

    @Test
    fun laClaveTemporalObligaACambiarla() {
        entrar()
        // While logged in, asking the server for nueva_clave makes it print an email carrying a
        // temporary password.
        Servidor.llamar(app, "nueva_clave", JSONObject())
        // El correo sigue tras la clave: "…temporal: 0a1b2c3d4e (al entrar…)".
        val temporal = ServidorPrueba.ultimoCorreo("contraseña temporal: ")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        escribir(login, "Correo o usuario", "prueba")
        escribir(login, "Contraseña", temporal)
        pulsar(login, "Entrar")
        esperar { login.isFinishing }
        // Logging in with a temporary password leads to CambiarClaveActivity instead of the main
        // screen.
        assertEquals(CambiarClaveActivity::class.java.name, siguiente(login))

        val a = Robolectric.buildActivity(CambiarClaveActivity::class.java).setup().get()
        escribir(a, "Contraseña temporal (la del correo)", temporal)
        escribir(a, "Contraseña nueva", "1234567")
        escribir(a, "Repite la contraseña nueva", "1234567")
        pulsar(a, "Guardar y continuar")
        // A 7-character password is rejected with the 8-character minimum, and the message is
        // checked without esperar.
        assertTrue(textos(a).contains("La contraseña nueva debe tener al menos 8 caracteres."))
        escribir(a, "Contraseña nueva", "clave-nueva-2")
        escribir(a, "Repite la contraseña nueva", "clave-nueva-2")
        pulsar(a, "Guardar y continuar")
        esperar { a.isFinishing }
        assertEquals(MainActivity::class.java.name, siguiente(a))
        // La nueva vale para entrar (entrar() falla si no hay token).
        entrar("clave-nueva-2")
    }

    @Test
    fun cerrarSesionAnulaElToken() {
        entrar()
        val viejo = Servidor.token(app)
        val a = Robolectric.buildActivity(CambiarClaveActivity::class.java).setup().get()
        // Logging out clears the local token and returns to LoginActivity.
        pulsar(a, "Cerrar sesión")
        esperar { a.isFinishing }
        assertNull(Servidor.token(app))
        assertEquals(LoginActivity::class.java.name, siguiente(a))
        // El servidor ya no acepta el token de antes.
        Servidor.guardarToken(app, viejo)
        // Putting the old token back gets 401 from "cuenta", so the server has revoked it and not
        // only the phone.
        assertEquals(401, Servidor.llamar(app, "cuenta").codigo)
    }

    @Test
    fun cuentaMuestraLaPruebaYMandaClaveNueva() {
        entrar()
        val a = Robolectric.buildActivity(CuentaActivity::class.java).setup().get()
        // The account data arrives from the server, and the test waits until the email is shown.
        esperar { textos(a).contains("prueba@example.com") }
        assertTrue(textos(a).containsAll(listOf("Cuenta de prueba", "prueba")))
        // With a trial running, the licence text starts with "Prueba gratuita" and ends with 30
        // days left.
        assertTrue(textos(a).any { it.startsWith("Prueba gratuita\n") && it.endsWith("\nTiempo que queda: 30 días") })

        pulsar(a, "Generar nueva contraseña por email")
        // The first press on the positive button sends the request. The reply turns that button
        // into "Entendido", and pressing it clears the token and opens login.
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)   // Enviar
        // A lambda, so each call fetches whichever dialog is the latest at that moment.
        val ultimo = { (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE) }
        esperar { ultimo().text == "Entendido" }
        pulsarDialogo(AlertDialog.BUTTON_POSITIVE)
        assertNull(Servidor.token(app))
        assertEquals(LoginActivity::class.java.name, siguiente(a))
        ServidorPrueba.ultimoCorreo("contraseña temporal: ")

        // Prueba ya terminada: otra rama del texto de la licencia.
        ServidorPrueba.arrancar("--dias-prueba", "0")
        // Restarting the server with zero trial days gives the expired-trial text. The restart
        // also resets the server's accounts, so entrar is called again.
        entrar()
        val b = Robolectric.buildActivity(CuentaActivity::class.java).setup().get()
        esperar { textos(b).any { it.startsWith("Prueba gratuita (caducada)\n") } }

        // Atrás después de «Enviar» y antes de la respuesta: no se abre ningún diálogo en la pantalla cerrada.
        pulsar(b, "Generar nueva contraseña por email")
        // This snapshot of threads taken before the click lets the request thread started by the
        // click be found afterwards.
        val hilos = Thread.getAllStackTraces().keys
        // This presses Enviar, then closes the screen before any reply arrives.
        ultimo().performClick()
        b.finish()
        shadowOf(Looper.getMainLooper()).idle()
        // Espera a que acabe el hilo de la llamada: su respuesta queda en el hilo principal.
        (Thread.getAllStackTraces().keys - hilos).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        // After the request thread ends, idling runs its queued reply. The latest dialog still
        // reads "Enviar", so no result dialog was opened on the closed screen.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Enviar", ultimo().text)
    }
}
