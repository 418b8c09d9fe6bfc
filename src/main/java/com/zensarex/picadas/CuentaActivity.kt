/*
 * Shows the account screen: a title, a list of rows filled from the server, and two buttons that
 * each ask for confirmation before making a network call. Each time the screen resumes, cargar
 * fetches "cuenta" on a worker thread, then on the main thread clears the rows and shows either an
 * error line, volverAEntrar on a 401, or pintar's rows built through filaDato. Both buttons follow
 * the same pattern: a dialog, a worker thread for the call, then runOnUiThread to show the result.
 */
package com.zensarex.picadas

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CuentaActivity : Activity() {

    /**
     * Assigned in onCreate before any fetch can finish; every row from pintar or an error line
     * lands here.
     */
    private lateinit var datos: LinearLayout
    /**
     * Bound to the main looper so the worker thread in cargar can post view changes back to the UI
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.cargar(this)

        val main = LinearLayout(this)
        main.orientation = LinearLayout.VERTICAL
        main.setPadding(dp(16), dp(16), dp(16), dp(24))
        main.setBackgroundColor(FONDO)

        main.addView(texto("Mi cuenta", 20f, TEXTO))

        datos = LinearLayout(this)
        datos.orientation = LinearLayout.VERTICAL
        main.addView(datos, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })

        // Dos opciones: cambiar la contraseña (un correo nuevo) o bajarse todo
        // de nuevo del servidor.
        main.addView(crearBoton("Generar nueva contraseña por email", LINEA) {
            confirmarNuevaClave()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(24) })
        main.addView(crearBoton("Restaurar datos del servidor", LINEA) {
            confirmarRestaurar()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(FONDO)
            addView(main)
        })
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume means the data is also refreshed when coming back from
        // another screen, not only on first open.
        cargar()
    }

    private fun cargar() {
        Thread {
            // Any exception collapses to null and is shown as the no-connection line.
            val res = try { Servidor.llamar(this, "cuenta") } catch (_: Exception) { null }
            ui.post {
                // Clearing first keeps repeated resumes from stacking duplicate rows.
                datos.removeAllViews()
                when {
                    res == null -> datos.addView(
                        texto("Sin conexión con el servidor.", 14f, MUTE))
                    // The 401 case is checked before the generic non-200 case, so an expired
                    // session never shows up as a plain error text.
                    res.codigo == 401 -> volverAEntrar(this)
                    res.codigo != 200 -> datos.addView(texto(
                        res.datos.optString("error", "No se puede ver la cuenta."),
                        14f, MUTE))
                    else -> pintar(res.datos)
                }
            }
        }.start()
    }

    private fun pintar(j: JSONObject) {
        filaDato("Cuenta", j.optString("nombre").ifBlank { "—" })
        filaDato("Nombre de usuario", j.optString("usuario").ifBlank { "—" })
        filaDato("Correo", j.optString("email").ifBlank { "—" })
        filaDato("Teléfono", j.optString("telefono").ifBlank { "—" })

        val tipo = j.optString("tipo")
        val vigente = j.optBoolean("vigente")

        // Licencia.
        val licencia = ArrayList<String>()
        // Any tipo other than "prueba" or "pago" reads as no licence. The expired suffix appears
        // when tipo isn't "ninguna" and vigente is false; for example, tipo "prueba" with vigente
        // false gives "Prueba gratuita (caducada)".
        licencia.add(
            (when (tipo) {
                "prueba" -> "Prueba gratuita"
                "pago" -> "Licencia de pago"
                else -> "Sin licencia"
            }) + (if (tipo != "ninguna" && !vigente) " (caducada)" else ""))
        if (tipo != "ninguna") licencia.add("Activada el: " + fecha(j.optLong("inicio")))
        if (tipo == "pago") {
            licencia.add("Sin caducidad")
        } else if (tipo == "prueba" && vigente) {
            val dias = j.optInt("dias_restantes")
            licencia.add("Caduca el: " + fecha(j.optLong("fin")))
            // Singular only for exactly 1: 1 gives "1 día", while 0 or 3 give "días".
            licencia.add("Tiempo que queda: " + dias +
                (if (dias == 1) " día" else " días"))
        } else if (tipo == "prueba") {
            licencia.add("La prueba ha terminado. Actívala en la web para seguir.")
        } else {
            licencia.add("Actívala en la web para seguir.")
        }
        // The link phrase is the whole no-licence line and also the end of the expired-trial line,
        // so both get a link. Paid and active-trial text never contains it, so those rows have no
        // link.
        filaDato("Licencia", licencia.joinToString("\n"),
            enlace = "https://web.example/picadas.php",
            parteEnlace = "Actívala en la web para seguir.")
    }

    // Pide al servidor que genere una contraseña nueva y la mande por correo.
    private fun confirmarNuevaClave() {
        AlertDialog.Builder(this)
            .setMessage("Te enviaremos una contraseña nueva a tu correo. La " +
                "sesión se cerrará y tendrás que entrar con ella.")
            .setPositiveButton("Enviar") { _, _ ->
                Thread {
                    val res = try {
                        Servidor.llamar(this, "nueva_clave", JSONObject())
                    } catch (_: Exception) { null }
                    runOnUiThread {
                        // If the user has already left the screen, no dialog opens on it.
                        if (isFinishing) return@runOnUiThread
                        when {
                            res == null -> mensaje(
                                "Sin conexión con el servidor. Inténtalo más tarde.")
                            res.codigo == 401 -> volverAEntrar(this)   // ya no hay sesión
                            // Any 2xx code counts as success. The success dialog can't be
                            // dismissed, so its only way out is the button that calls
                            // volverAEntrar.
                            res.codigo in 200..299 -> AlertDialog.Builder(this)
                                .setMessage("Te hemos enviado una contraseña nueva a " +
                                    "tu correo. Entra con ella; te pedirá que la cambies.")
                                .setCancelable(false)
                                .setPositiveButton("Entendido") { _, _ ->
                                    volverAEntrar(this)
                                }
                                .show()
                            else -> mensaje(res.datos.optString("error",
                                "No se ha podido enviar la contraseña nueva."))
                        }
                    }
                }.start()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // Vuelve a bajarse lo que hay en el servidor. Solo añade lo que falte
    // en el móvil; lo que ya hay no se modifica.
    private fun confirmarRestaurar() {
        AlertDialog.Builder(this)
            .setMessage("Se añadirán al móvil las picadas, trabajos y notas " +
                "que estén en el servidor y que aquí no existan. Lo que ya tienes no se modifica.")
            .setPositiveButton("Restaurar") { _, _ ->
                Thread {
                    // This is a blocking call, so it stays off the main thread. Its boolean alone
                    // decides which message is shown.
                    val ok = Sincronizacion.restaurar(this)
                    runOnUiThread {
                        if (ok) {
                            // Called only after a successful restore.
                            Sincronizacion.programar(this)
                            mensaje("Datos restaurados desde el servidor.")
                        } else {
                            mensaje("No se han podido restaurar los datos. Comprueba " +
                                "la conexión e inténtalo más tarde.")
                        }
                    }
                }.start()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun mensaje(texto: String) {
        if (isFinishing) return
        AlertDialog.Builder(this).setMessage(texto)
            .setPositiveButton("Cerrar", null).show()
    }

    private fun fecha(segundos: Long): String {
        // Zero or negative input prints a dash instead of an epoch date. This covers a missing
        // key, which optLong reads as 0.
        if (segundos <= 0) return "—"
        // The server value is in seconds, and multiplying by 1000 gives the milliseconds Date
        // expects. It is formatted with Spanish month names in the device's default time zone.
        return SimpleDateFormat("d 'de' MMMM 'de' yyyy, HH:mm", Locale("es", "ES"))
            .format(Date(segundos * 1000))
    }

    // Un bloque con la etiqueta chica y el dato debajo. Si hay enlace, el trozo
    // acordado se pinta como enlace y abre esa dirección.
    private fun filaDato(etiqueta: String, valor: String,
                         enlace: String? = null, parteEnlace: String = "") {
        val caja = LinearLayout(this)
        caja.orientation = LinearLayout.VERTICAL
        caja.background = fondo(this, TARJETA, 14)
        caja.setPadding(dp(14), dp(12), dp(14), dp(12))
        caja.addView(texto(etiqueta, 13f, MUTE))

        val texto = texto(valor, 16f, TEXTO)
        texto.setPadding(0, dp(4), 0, 0)
        // The link is drawn only when all three conditions hold. Otherwise the value stays plain
        // text.
        if (enlace != null && parteEnlace.isNotEmpty() && valor.contains(parteEnlace)) {
            // indexOf finds the first occurrence. For the expired-trial text the link therefore
            // starts right after "terminado. " on the second line.
            val i = valor.indexOf(parteEnlace)
            val span = SpannableString(valor)
            span.setSpan(URLSpan(enlace), i, i + parteEnlace.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            texto.text = span
            // Without this movement method the URLSpan is drawn but taps on it do nothing.
            texto.movementMethod = LinkMovementMethod.getInstance()
        }
        caja.addView(texto)

        // Rows are appended in call order, so the order of filaDato calls in pintar is the order
        // on screen.
        datos.addView(caja, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })
    }
}
