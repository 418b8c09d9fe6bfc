package com.zensarex.picadas

import android.app.Activity
import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ayudas de las pruebas: el sustituto del servidor (stubs/servidor.py), arrancado de nuevo y
 * limpio en cada prueba en el mismo puerto, al que apunta la propiedad picadas.servidor.
 */
object ServidorPrueba {
    val puerto: Int = ServerSocket(0).use { it.localPort }
    private var proceso: Process? = null
    /** Lo que el sustituto imprime: los correos que «manda». */
    val salida = CopyOnWriteArrayList<String>()

    init { System.setProperty("picadas.servidor", "http://127.0.0.1:$puerto") }

    fun arrancar(vararg extra: String) {
        parar()
        salida.clear()
        val p = ProcessBuilder(listOf("python3", "stubs/servidor.py", "--puerto", "$puerto") + extra)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val lector = p.inputStream.bufferedReader()
        if (lector.readLine()?.startsWith("ESCUCHANDO") != true) fail("el servidor de prueba no arranca")
        Thread { lector.forEachLine { salida.add(it) } }.apply { isDaemon = true }.start()
        proceso = p
    }

    fun parar() { proceso?.run { destroy(); waitFor() }; proceso = null }

    /** El último dato mandado por correo tras `etiqueta` ("código: ", "contraseña temporal: "). */
    fun ultimoCorreo(etiqueta: String): String {
        esperar { salida.any { it.contains(etiqueta) } }
        return salida.last { it.contains(etiqueta) }.substringAfter(etiqueta).substringBefore(' ').trimEnd('.')
    }
}

val app get() = RuntimeEnvironment.getApplication()

/** Entra con la cuenta del sustituto y guarda el token, como LoginActivity. */
fun entrar(clave: String = "clave-prueba-1") {
    val r = Servidor.llamar(app, "entrar", JSONObject().put("acceso", "prueba").put("clave", clave))
    Servidor.guardarToken(app, r.datos.getString("token"))
}

/** Robolectric da una red sin Internet: se la pone, para que Sincronizacion.hayConexion valga. */
fun conRed() {
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** Deja correr el hilo principal hasta que se cumpla la condición (los hilos de red la cumplen). */
fun esperar(condicion: () -> Boolean) {
    val fin = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        if (System.currentTimeMillis() > fin) fail("no se ha cumplido a tiempo")
        Thread.sleep(20)
    }
}

fun vistas(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

fun textos(a: Activity): List<String> =
    vistas(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/** Pulsa la vista con ese texto. */
fun pulsar(a: Activity, texto: String) {
    val v = vistas(a.window.decorView).filterIsInstance<TextView>().lastOrNull { it.text.toString() == texto }
        ?: throw AssertionError("no hay «$texto» en ${textos(a)}")
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Pulsa un botón del último diálogo. */
fun pulsarDialogo(boton: Int) {
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(boton).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
