package com.zensarex.picadas

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Conexión con el servidor.
 *
 * El token de sesión se guarda en las preferencias y se envía en cada llamada.
 */
object Servidor {
    private val BASE = servidor() + "/api-picadas.php"

    /**
     * Null when no session is stored.
     */
    fun token(c: Context): String? =
        c.getSharedPreferences("picadas", Context.MODE_PRIVATE).getString("token", null)

    fun guardarToken(c: Context, valor: String?) {
        // A null value removes the token and so ends the session.
        c.getSharedPreferences("picadas", Context.MODE_PRIVATE).edit().putString("token", valor).apply()
    }

    /** Llamada JSON normal. Devuelve el código HTTP y el cuerpo. */
    fun llamar(c: Context, accion: String, cuerpo: JSONObject? = null, id: String? = null, extra: String = ""): Respuesta {
        // action and id are URL-encoded. extra is appended verbatim, so it must already start with
        // "&" and be encoded.
        val url = URL("$BASE?a=" + URLEncoder.encode(accion, "UTF-8") +
            (if (id != null) "&id=" + URLEncoder.encode(id, "UTF-8") else "") + extra)
        val con = url.openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 15_000; con.readTimeout = 60_000
            con.setRequestProperty("Accept", "application/json")
            // The Authorization header is sent only when a token is stored.
            token(c)?.let { con.setRequestProperty("Authorization", "Bearer $it") }
            if (cuerpo != null) {
                // Having a body switches to POST. Without one, the request stays a GET.
                con.requestMethod = "POST"; con.doOutput = true
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                con.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            }
            return leer(con)
        } finally { con.disconnect() }
    }

    /**
     * Envía campos de texto y fotos JPEG como multipart/form-data (montado a mano).
     * `campos` son los datos como texto y `fotos` los bytes de cada imagen.
     */
    fun enviarMultipart(
        c: Context, accion: String,
        campos: Map<String, String>, fotos: List<ByteArray>,
    ): Respuesta {
        // Boundary built from the current time. Fields and values are written verbatim between
        // boundaries.
        val limite = "----picadas${System.currentTimeMillis()}"
        fun ByteArrayOutputStream.str(s: String) = write(s.toByteArray(Charsets.UTF_8))

        val buffer = ByteArrayOutputStream()
        for ((nombre, valor) in campos) {
            buffer.str("--$limite\r\nContent-Disposition: form-data; name=\"$nombre\"\r\n\r\n$valor\r\n")
        }
        // Every photo goes under the same field "fotos", named foto0.jpg, foto1.jpg, and so on.
        fotos.forEachIndexed { i, foto ->
            buffer.str("--$limite\r\nContent-Disposition: form-data; name=\"fotos\"; " +
                "filename=\"foto$i.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
            buffer.write(foto); buffer.str("\r\n")
        }
        // The closing boundary carries a trailing "--".
        buffer.str("--$limite--\r\n")
        val cuerpo = buffer.toByteArray()

        val url = URL("$BASE?a=" + URLEncoder.encode(accion, "UTF-8"))
        val con = url.openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 15_000; con.readTimeout = 60_000
            con.requestMethod = "POST"; con.doOutput = true
            con.setRequestProperty("Accept", "application/json")
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
            token(c)?.let { con.setRequestProperty("Authorization", "Bearer $it") }
            // The whole body is built in memory first, so its exact length is known and it is not
            // sent chunked.
            con.setFixedLengthStreamingMode(cuerpo.size)
            con.outputStream.use { it.write(cuerpo) }
            return leer(con)
        } finally { con.disconnect() }
    }

    private fun leer(con: HttpURLConnection): Respuesta {
        // Reading responseCode sends the request and waits for the reply.
        val codigo = con.responseCode
        // Non-2xx replies are read from errorStream, which may be null. That gives an empty text.
        val texto = (if (codigo in 200..299) con.inputStream else con.errorStream)
            ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // An empty or non-JSON body becomes an empty JSONObject, so callers must check codigo.
        val datos = try { JSONObject(texto) } catch (e: Exception) { JSONObject() }
        return Respuesta(codigo, datos)
    }

    class Respuesta(val codigo: Int, val datos: JSONObject)
}

/** Cierra la sesión en este móvil y devuelve al inicio de sesión. */
fun Activity.volverAEntrar() {
    // The token is cleared first so later calls go without Authorization. finish() drops this
    // screen from the back stack.
    Servidor.guardarToken(this, null)
    startActivity(Intent(this, LoginActivity::class.java)); finish()
}

/** Forma estática de [volverAEntrar], como la llaman las pantallas. */
@JvmName("volverAEntrarDesde")
fun volverAEntrar(a: Activity) = a.volverAEntrar()

/** Esquema y máquina del servidor: la propiedad picadas.servidor, o el de siempre. */
fun servidor(): String = System.getProperty("picadas.servidor", "https://servidor.example")
