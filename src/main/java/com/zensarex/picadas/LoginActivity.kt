/*
 * Builds a login screen in code and sends the entered credentials to the server on a background
 * thread. onCreate creates the views and stores the two input fields, the enter button and the
 * status label in fields, and entrar reads them, so it needs onCreate to have run first. The
 * network call runs off the main thread, and its outcome is posted back through the main-looper
 * Handler before any view is changed. On success the token from the response is passed to
 * Servidor.guardarToken, and the activity is replaced by CambiarClaveActivity or MainActivity
 * depending on the clave_temporal flag.
 */
package com.zensarex.picadas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class LoginActivity : Activity() {

    /**
     * Bound to the main looper so the worker thread in entrar can hand its result back to the
     * thread that owns the views.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var acceso: EditText
    private lateinit var clave: EditText
    private lateinit var boton: Button
    private lateinit var aviso: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.cargar(this)
        val c = this
        val raiz = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(c, 20), dp(c, 24), dp(c, 20), dp(c, 24)); setBackgroundColor(FONDO)
        }
        raiz.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(texto(c, "Picadas", 34f, TEXTO))
            val logo = ImageView(c).apply { setImageResource(R.drawable.ic_launcher); adjustViewBounds = true }
            addView(logo, LinearLayout.LayoutParams(dp(c, 56), dp(c, 56)).apply { leftMargin = dp(c, 12) })
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        raiz.addView(View(c).apply { setBackgroundColor(LINEA) },
            LinearLayout.LayoutParams(MATCH, dp(c, 2)).apply { topMargin = dp(c, 12) })
        raiz.addView(View(c).apply { setBackgroundColor(LINEA) },
            LinearLayout.LayoutParams(MATCH, dp(c, 2)).apply { topMargin = dp(c, 3) })
        raiz.addView(texto(c, "Entra con tu cuenta de Estudio Ejemplo. Si no tienes cuenta, créala gratis en la web.",
            14f, MUTE), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 8) })
        acceso = campo(c, "Correo o usuario", false)
        clave = campo(c, "Contraseña", true)
        raiz.addView(acceso, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 24) })
        raiz.addView(clave, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 8) })
        raiz.addView(LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            boton = crearBoton(c, "Entrar", VERDE) { entrar() }
            // Width 0 with weight 1 on both buttons splits the row evenly between them, and -2 is
            // WRAP_CONTENT for the height.
            addView(boton, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(c, 6) })
            addView(crearBoton(c, "Registrarse", LINEA) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://estudio-ejemplo.example/registro.php")))
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(c, 6) })
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 12) })
        aviso = texto(c, "", 14f, MUTE)
        raiz.addView(aviso, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 12) })
        raiz.addView(texto(c, "Qué es Picadas", 16f, TEXTO),
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 32) })
        raiz.addView(texto(c, "Picadas cuenta tus horas de trabajo. Ficha la entrada y la salida, mira el total del día en el anillo y guarda cada trabajo con su descripción y sus fotos, por fecha y hora. Funciona sin cobertura: los datos se suben cuando vuelve la conexión.",
            14f, MUTE), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 6) })
        raiz.addView(texto(c, "Desarrollada por Estudio Ejemplo, de Villaejemplo (Provincia).",
            14f, MUTE), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(c, 10) })
        // Only direct children of raiz are visited, and the buttons sit inside a nested row, so
        // they are skipped. EditText extends TextView, so the two input fields are centered along
        // with the labels.
        for (i in 0 until raiz.childCount) (raiz.getChildAt(i) as? TextView)?.textAlignment = View.TEXT_ALIGNMENT_CENTER
        setContentView(raiz)
    }

    private fun entrar() {
        // Only the user name is trimmed, so spaces in the password are sent exactly as typed.
        val usuario = acceso.text.toString().trim()
        val pass = clave.text.toString()
        if (usuario.isEmpty() || pass.isEmpty()) { aviso.text = "Escribe tu usuario y tu contraseña."; return }
        // The button stays disabled while the request is running, which blocks a second request.
        // It is enabled again only on the error path.
        boton.isEnabled = false
        aviso.text = "Entrando…"
        Thread {
            var error: String? = null
            var expirada = false
            try {
                val cuerpo = JSONObject().put("acceso", usuario).put("clave", pass)
                    .put("dispositivo", "Android " + Build.MODEL)
                val r = Servidor.llamar(this, "entrar", cuerpo)
                // Only 200 counts as success. For example, a 401 with no "error" field in the body
                // shows "No se ha podido entrar (401).".
                if (r.codigo == 200) {
                    // If the body has no token, getString throws, and the catch below reports it
                    // as a connection error.
                    Servidor.guardarToken(this, r.datos.getString("token"))
                    // optBoolean gives false when the key is missing, so the normal main screen
                    // opens by default.
                    expirada = r.datos.optBoolean("clave_temporal")
                } else {
                    error = r.datos.optString("error", "No se ha podido entrar (" + r.codigo + ").")
                }
            } catch (_: Exception) { error = "Sin conexión con el servidor. Revisa la conexión e inténtalo de nuevo." }
            ui.post {
                if (error == null) {
                    startActivity(Intent(this, if (expirada) CambiarClaveActivity::class.java else MainActivity::class.java))
                    // Finishing the activity removes the login screen, so Back does not return to
                    // it after a successful login.
                    finish()
                } else { aviso.text = error; boton.isEnabled = true }
            }
        }.start()
    }
}
