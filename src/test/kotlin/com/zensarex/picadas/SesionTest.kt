package com.zensarex.picadas

import android.content.Intent
import android.widget.EditText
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

@RunWith(RobolectricTestRunner::class)
class SesionTest {
    @Before fun servidor() = ServidorPrueba.arrancar()

    private fun escribir(a: android.app.Activity, pista: String, valor: String) =
        vistas(a.window.decorView).filterIsInstance<EditText>().first { it.hint == pista }.setText(valor)

    @Test
    fun entrarConLaCuentaDelServidor() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        pulsar(a, "Entrar")
        assertTrue(textos(a).contains("Escribe tu usuario y tu contraseña."))
        escribir(a, "Correo o usuario", "prueba")
        escribir(a, "Contraseña", "mala")
        pulsar(a, "Entrar")
        esperar { textos(a).contains("Usuario o contraseña incorrectos.") }
        escribir(a, "Contraseña", "clave-prueba-1")
        pulsar(a, "Entrar")
        esperar { a.isFinishing }
        assertNotNull(Servidor.token(a))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
