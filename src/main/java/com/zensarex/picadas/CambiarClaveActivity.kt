/*
 * Holds the user on a password-change form until the temporary password is replaced or the session
 * is closed. guardar validates the inputs on the main thread, sends cambiar_clave to Servidor on a
 * background thread, and posts the outcome back through the main-looper Handler. Success opens
 * MainActivity and finishes this screen, a 401 hands control to volverAEntrar, and salir does the
 * same after calling salir on the server.
 */
package com.zensarex.picadas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Pantalla que obliga a poner una clave nueva tras entrar con una temporal. */
class CambiarClaveActivity : Activity() {

    /**
     * Main-looper handler, so the background request in guardar only touches views on the UI
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var actual: EditText
    private lateinit var nueva: EditText
    private lateinit var repetir: EditText
    private lateinit var aviso: TextView
    private lateinit var boton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        Tema.cargar(ctx)

        val cont = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(24), dp(20), dp(24))
            setBackgroundColor(FONDO)
        }

        cont.addView(texto(ctx, "Cambia tu contraseña", 22f, TEXTO).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        cont.addView(texto(
            ctx,
            "Has entrado con una contraseña temporal. Pon una contraseña tuya " +
                "para seguir usando Picadas (mínimo 8 caracteres).",
            14f, MUTE
        ), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

        actual = campo(ctx, "Contraseña temporal (la del correo)", clave = true)
        nueva = campo(ctx, "Contraseña nueva", clave = true)
        repetir = campo(ctx, "Repite la contraseña nueva", clave = true)
        cont.addView(actual, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(24) })
        cont.addView(nueva, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        cont.addView(repetir, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

        boton = crearBoton(ctx, "Guardar y continuar", VERDE) { guardar() }
        cont.addView(boton, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })

        aviso = texto(ctx, "", 14f, MUTE).apply { gravity = Gravity.CENTER_HORIZONTAL }
        cont.addView(aviso, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })

        cont.addView(crearBoton(ctx, "Cerrar sesión", LINEA) { salir() },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(24) })

        setContentView(cont)
    }

    // No puede volver atrás sin hacerlo: o cambia la clave o sale.
    override fun onBackPressed() {
        aviso.text = "Primero cambia tu contraseña temporal."
    }

    /**
     * Checks run in order and stop at the first failure, each showing one message; for example, a
     * 7-character new password is rejected before the two new entries are compared. The request is
     * sent only when every check passes.
     */
    private fun guardar() {
        val act = actual.text.toString()
        val nue = nueva.text.toString()
        val rep = repetir.text.toString()
        if (act.isEmpty()) { aviso.text = "Escribe la contraseña temporal."; return }
        if (nue.length < 8) { aviso.text = "La contraseña nueva debe tener al menos 8 caracteres."; return }
        if (nue != rep) { aviso.text = "Las dos contraseñas nuevas no coinciden."; return }
        // This runs after the match check, so nue and rep are already equal here.
        if (nue == act) { aviso.text = "La contraseña nueva tiene que ser distinta de la temporal."; return }

        // The button stays disabled while the request is in flight so repeated taps cannot send it
        // twice; every branch of the posted block re-enables it.
        boton.isEnabled = false
        aviso.text = "Guardando…"

        Thread {
            val resp = try {
                Servidor.llamar(
                    this, "cambiar_clave",
                    JSONObject().put("actual", act).put("nueva", nue)
                )
            } catch (e: Exception) { null }

            ui.post {
                boton.isEnabled = true
                if (resp == null) {
                    aviso.text = "Sin conexión con el servidor. Inténtalo más tarde."
                    return@post
                }
                // A 401 is handled before the success range and passes control to volverAEntrar
                // instead of showing an error.
                if (resp.codigo == 401) {
                    volverAEntrar(this)
                    return@post
                }
                // Any 2xx response opens MainActivity, and finish removes this screen so Back
                // cannot return to it.
                if (resp.codigo in 200..299) {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    // Shows the server's error field when present, and the fixed fallback text
                    // otherwise.
                    aviso.text = resp.datos.optString(
                        "error", "No se ha podido cambiar la contraseña."
                    )
                }
            }
        }.start()
    }

    /**
     * The server result and any exception are ignored, and volverAEntrar always runs on the UI
     * thread afterwards.
     */
    private fun salir() {
        Thread {
            try { Servidor.llamar(this, "salir", JSONObject()) } catch (e: Exception) { }
            runOnUiThread { volverAEntrar(this) }
        }.start()
    }
}
