/*
 * Deletes all data for one day of a calendar on the server and then on the device, behind an
 * emailed six-digit code. The flow is a chain of callbacks. empezar checks for a session and asks
 * for confirmation. pedirCodigo sends "dia_codigo". pedirCodigoEscrito reads the code, and
 * confirmar sends "dia_borrar" with the day's millisecond bounds. Each server call runs on its own
 * thread, and the result is posted back through the shared main-thread handler. Errors either
 * reopen the code dialog or end in a message, and local data is touched only after a 2xx reply.
 */
package com.zensarex.picadas

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.Toast

import java.io.IOException
import java.util.Calendar

import org.json.JSONObject

/**
 * Borrar TODO lo de un día de un calendario (fichajes y trabajos, o
 * notas), en el servidor y en este móvil.
 *
 * Lo local se borra SOLO cuando el servidor confirma que ha hecho su
 * parte.
 */
object BorrarDia {

    /**
     * Results from the worker threads are posted here so that dialogs and toasts are built on the
     * UI thread.
     */
    private val principal = Handler(Looper.getMainLooper())

    /** Los límites de un día del servidor (AAAAMMDD) en milisegundos epoch. */
    fun limites(dia: String): Pair<Long, Long> {
        // The year, month and day are read from fixed positions in the string and placed in the
        // device's default time zone. The month is reduced by one because Calendar months start at
        // zero.
        val c = Calendar.getInstance()
        c.set(dia.substring(0, 4).toInt(),
            dia.substring(4, 6).toInt() - 1,
            dia.substring(6, 8).toInt(), 0, 0, 0)
        // set() with six fields leaves the milliseconds untouched, so without this line both
        // bounds would carry the current millisecond.
        c.set(Calendar.MILLISECOND, 0)
        val desde = c.timeInMillis
        // Adding a calendar day rather than 86,400,000 ms keeps the end at the next local
        // midnight, even on days with a DST change.
        c.add(Calendar.DAY_OF_MONTH, 1)
        return desde to c.timeInMillis
    }

    /**
     * If parsing fails for any reason, the raw string is shown instead of a long Spanish date.
     */
    fun fechaLarga(dia: String): String = try {
        java.text.SimpleDateFormat("EEEE d 'de' MMMM 'de' yyyy", java.util.Locale("es", "ES"))
            .format(java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).parse(dia)!!)
    } catch (_: Exception) {
        dia
    }

    private fun llamar(a: Activity, accion: String, cuerpo: JSONObject,
                       alTerminar: (Servidor.Respuesta?) -> Unit) {
        // IOException becomes null, which callers treat as "no connection". Other exceptions are
        // not caught here.
        Thread {
            val respuesta = try {
                Servidor.llamar(a, accion, cuerpo)
            } catch (_: IOException) {
                null
            }
            // If the activity is finishing, the result is dropped, so no dialog opens on a closing
            // screen and alTerminar never runs.
            principal.post { if (!a.isFinishing) alTerminar(respuesta) }
        }.start()
    }

    /** Empezar: avisa, pide confirmación y, si dice que sí, envía el código. */
    fun empezar(a: Activity, calendario: String, dia: String, resumen: String,
                alTerminar: () -> Unit) {
        // Without a session token no code can be requested, so the flow stops before any dialog is
        // shown.
        if (Servidor.token(a) == null) {
            Toast.makeText(a, "Entra con tu cuenta para poder borrar un día: " +
                "el código de verificación llega a tu correo.", Toast.LENGTH_LONG).show()
            return
        }
        // Aviso previo (tecla Atrás / toque fuera NO borran NADA todavía).
        val que = if (calendario == "laboral") "los fichajes y los trabajos" else "las notas"
        // Only the positive button continues; Cancel, Back or a tap outside send nothing to the
        // server.
        AlertDialog.Builder(a)
            .setTitle("Borrar el " + fechaLarga(dia))
            .setMessage("Se van a borrar $que de este día ($resumen), en este móvil, en la " +
                "web y en tus otros móviles. No se puede deshacer.\n\n" +
                "Para confirmarlo te mandaremos un código de 6 cifras a tu correo " +
                "(verificación en dos pasos).")
            .setPositiveButton("Enviarme el código") { _, _ ->
                pedirCodigo(a, calendario, dia, alTerminar)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun pedirCodigo(a: Activity, calendario: String, dia: String,
                            alTerminar: () -> Unit) {
        Toast.makeText(a, "Enviando el código…", Toast.LENGTH_SHORT).show()
        // Responses are checked in order: null means no connection, 401 asks for a new login, any
        // other non-2xx shows the server's error or a status fallback, and success opens the code
        // dialog with the email the server returned.
        llamar(a, "dia_codigo", JSONObject().put("calendario", calendario).put("dia", dia)) {
            when {
                it == null -> mensaje(a, "Sin conexión",
                    "Hace falta internet para recibir el código. Inténtalo cuando tengas conexión.")
                it.codigo == 401 -> volverAEntrar(a)
                it.codigo !in 200..299 -> mensaje(a, "No se ha podido enviar el código",
                    it.datos.optString("error", "Error del servidor (${it.codigo})."))
                else -> pedirCodigoEscrito(a, calendario, dia,
                    it.datos.optString("correo"), alTerminar)
            }
        }
    }

    private fun pedirCodigoEscrito(a: Activity, calendario: String, dia: String, correo: String,
                                   alTerminar: () -> Unit, error: String? = null) {
        // The filter caps input at six characters, but fewer can still be typed, so confirmar
        // checks the exact length.
        val campo = campo(a, "Código de 6 cifras", false).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(android.text.InputFilter.LengthFilter(6))
            textSize = 22f
        }
        val caja = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(20), a.dp(8), a.dp(20), 0)
            addView(campo)
        }
        // Each retry builds a new dialog, and any error from the previous attempt is placed above
        // the instructions. It is not cancelable, so a tap outside cannot lose the typed code.
        AlertDialog.Builder(a)
            .setTitle("Paso 2 de 2: código de verificación")
            .setMessage((if (error == null) "" else "$error\n\n") +
                "Te hemos mandado un código a " +
                (if (correo.isBlank()) "tu correo" else correo) +
                ". Escríbelo aquí para borrar el día. Caduca en 10 minutos " +
                "(mira también en el correo no deseado).")
            .setView(caja)
            .setCancelable(false)
            .setPositiveButton("Borrar el día") { _, _ ->
                confirmar(a, calendario, dia, campo.text.toString().trim(),
                    correo, alTerminar)
            }
            .setNeutralButton("Mandar otro código") { _, _ ->
                pedirCodigo(a, calendario, dia, alTerminar)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun confirmar(a: Activity, calendario: String, dia: String, codigo: String,
                          correo: String, alTerminar: () -> Unit) {
        // A wrong length reopens the dialog with an error and makes no server call.
        if (codigo.length != 6) {
            pedirCodigoEscrito(a, calendario, dia, correo, alTerminar, "El código tiene 6 cifras.")
            return
        }
        // The same bounds are sent to the server and used for the local delete, so both remove the
        // same local-time day.
        val (desde, hasta) = limites(dia)
        val cuerpo = JSONObject().put("calendario", calendario).put("dia", dia)
            .put("codigo", codigo).put("desde", desde).put("hasta", hasta)
        llamar(a, "dia_borrar", cuerpo) {
            when {
                it == null -> mensaje(a, "Sin conexión",
                    "No se ha borrado nada. Inténtalo cuando tengas conexión.")
                it.codigo == 401 -> volverAEntrar(a)
                // A 422 reopens the code dialog only when the error text contains that phrase; any
                // other 422 falls through to the generic message.
                it.codigo == 422 && it.datos.optString("error").contains("no es correcto") ->
                    pedirCodigoEscrito(a, calendario, dia, correo, alTerminar,
                        "El código no es correcto.")
                it.codigo !in 200..299 -> mensaje(a, "No se ha borrado",
                    it.datos.optString("error", "Error del servidor (${it.codigo})."))
                else -> {
                    // El servidor ya lo ha borrado: ahora, los locales.
                    val mensaje = if (calendario == "laboral") {
                        // The larger of the local and server counts is reported; for example, 3
                        // local and 5 on the server shows 5. optInt gives 0 when a key is missing,
                        // so the local count then stands.
                        val (p, t) = Datos.borrarDia(a, desde, hasta)
                        "Día borrado: ${maxOf(p, it.datos.optInt("picadas"))} fichajes y " +
                            "${maxOf(t, it.datos.optInt("trabajos"))} trabajos."
                    } else {
                        "Día borrado: ${maxOf(Notas.borrarDia(a, dia),
                            it.datos.optInt("notas"))} notas."
                    }
                    Toast.makeText(a, mensaje, Toast.LENGTH_LONG).show()
                    // The caller's callback runs only after a successful delete, never after
                    // errors or cancellation.
                    alTerminar()
                }
            }
        }
    }

    /**
     * This is a plain one-button dialog, and closing it triggers nothing further.
     */
    private fun mensaje(a: Activity, titulo: String, texto: String) {
        AlertDialog.Builder(a).setTitle(titulo).setMessage(texto).setPositiveButton("Vale", null).show()
    }
}
