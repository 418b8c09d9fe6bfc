package com.zensarex.picadas

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * La app se actualiza a sí misma: baja la versión publicada, comprueba su huella y se la entrega
 * al instalador del sistema.
 */
object Actualizacion {

    private val URL_VERSION = servidor() + "/api-version-picadas.php"
    private const val PREFS = "actualizacion_picadas"
    private const val APK_TEMPORAL = "actualizacion.apk"

    /** Versión y código instalados, leídos del propio paquete. */
    fun versionActual(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    fun codigoActual(c: Context): Long = try {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
        else @Suppress("DEPRECATION") pi.versionCode.toLong()
    } catch (e: Exception) { 0L }

    /** Pregunta al servidor qué versión hay publicada y se la guarda. Silenciosa si algo falla:
     *  sin internet o con el servidor caído, la app se queda en su versión actual. */
    fun comprobar(c: Context) {
        try {
            val conn = (URL(URL_VERSION).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                useCaches = false
            }
            val texto = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(texto)
            val versionPubl = json.optString("version")
            val urlPubl = json.optString("url")
            val editor = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            // Solo vale si viene completa. Cualquier respuesta incompleta borra lo guardado, para no
            // anunciar una versión que en realidad no se puede instalar.
            if (versionPubl.isNotBlank() && urlPubl.isNotBlank()) {
                editor.putString("version", versionPubl)
                    .putString("url", urlPubl)
                    .putLong("codigo", json.optLong("codigo", 0L))
                    .putString("sha256", json.optString("sha256", ""))
            } else {
                editor.remove("version").remove("url").remove("codigo").remove("sha256")
            }
            editor.apply()
        } catch (e: Exception) {
            // Se queda lo que hubiera guardado.
        }
    }

    fun versionPublicada(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("version", "") ?: ""

    fun urlPublicada(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("url", "") ?: ""

    private fun codigoPublicado(c: Context): Long =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("codigo", 0L)

    private fun shaPublicado(c: Context): String =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("sha256", "") ?: ""

    /** ¿Hay publicada una versión más nueva que la instalada? Compara el código publicado si lo hay;
     *  si no, compara los nombres de versión número a número. */
    fun bloqueada(c: Context): Boolean {
        val publicada = versionPublicada(c)
        if (publicada.isBlank()) return false
        val codPub = codigoPublicado(c)
        if (codPub > 0) return codPub > codigoActual(c)
        return masNueva(publicada, versionActual(c))
    }

    /** Desde Android 8 hace falta un permiso aparte para que la app pueda instalar paquetes. */
    fun puedeInstalar(c: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c.packageManager.canRequestPackageInstalls()

    /**
     * Baja la versión publicada, comprueba su huella y la entrega al instalador. Bloquea: ha de
     * llamarse desde un hilo en segundo plano. El [progreso] va de 0 a 100 (o -1 si el servidor no
     * dice cuánto pesa); la confirmación final no llega aquí, llega por el receptor.
     */
    fun descargarEInstalar(c: Context, progreso: (Int) -> Unit) {
        val url = urlPublicada(c)
        if (url.isBlank()) throw Exception("no hay ninguna versión publicada")
        val fichero = File(c.cacheDir, APK_TEMPORAL)
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
        }
        try {
            if (conn.responseCode != 200) throw Exception("el servidor responde ${conn.responseCode}")
            val total = conn.contentLengthLong
            val md = MessageDigest.getInstance("SHA-256")
            var leido = 0L
            var ultimoPorc = -2
            conn.inputStream.use { entrada ->
                fichero.outputStream().use { salida ->
                    val bloque = ByteArray(16_384)
                    while (true) {
                        val n = entrada.read(bloque)
                        if (n <= 0) break
                        salida.write(bloque, 0, n)
                        md.update(bloque, 0, n)
                        leido += n
                        val porc = if (total > 0) (leido * 100 / total).toInt() else -1
                        if (porc != ultimoPorc) { ultimoPorc = porc; progreso(porc) }
                    }
                }
            }
            if (total > 0 && leido != total) throw Exception("la descarga se ha cortado")
            val esperado = shaPublicado(c).lowercase()
            if (esperado.isNotBlank()) {
                val huella = md.digest().joinToString("") { "%02x".format(it) }
                if (huella != esperado) throw Exception("el archivo descargado no coincide con el publicado")
            }
        } finally {
            conn.disconnect()
        }
        instalar(c, fichero)
    }

    /** Se la entrega al instalador del sistema. */
    private fun instalar(c: Context, apk: File) {
        val instalador = c.packageManager.packageInstaller
        // Instalación completa, no parcial.
        val parametros = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        parametros.setAppPackageName(c.packageName)
        // Avisa al sistema de cuánto pesa el APK.
        parametros.setSize(apk.length())
        val sesionId = instalador.createSession(parametros)
        val sesion = instalador.openSession(sesionId)
        try {
            apk.inputStream().use { entrada ->
                sesion.openWrite("picadas.apk", 0, apk.length()).use { salida ->
                    entrada.copyTo(salida, 64 * 1024)
                    sesion.fsync(salida)
                }
            }
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
            val confirmacion = PendingIntent.getBroadcast(
                c, sesionId, Intent(c, ActualizacionReceiver::class.java), flags
            )
            sesion.commit(confirmacion.intentSender)
        } catch (e: Exception) {
            sesion.abandon()
            throw e
        } finally {
            sesion.close()
        }
    }

    fun limpiar(c: Context) {
        File(c.cacheDir, APK_TEMPORAL).delete()
    }

    /** Compara dos nombres de versión ("0.10.03" frente a "0.9.98") por sus números, de uno en uno. */
    fun masNueva(publicada: String, instalada: String): Boolean {
        val a = publicada.split('.').map { it.toIntOrNull() ?: 0 }
        val b = instalada.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }
}
