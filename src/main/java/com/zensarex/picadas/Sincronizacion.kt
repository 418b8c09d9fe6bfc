package com.zensarex.picadas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.util.Base64
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Calendar

/**
 * Sincronización con el servidor: sube lo pendiente (picadas, trabajos, notas, borrados y el
 * resumen de jornada de cada día) y restaura en el móvil lo que tiene el servidor.
 */
object Sincronizacion {

    /** Lado máximo (px) de una foto enviada. */
    private const val LADO_FOTO = 1024

    /** true si hay conexión a Internet. */
    fun hayConexion(c: Context): Boolean {
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = cm.activeNetwork ?: return false
        val capacidades = cm.getNetworkCapabilities(red) ?: return false
        return capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Programa un intento de sincronización que solo arranca cuando hay red. */
    fun programar(c: Context) {
        val request = OneTimeWorkRequestBuilder<SincroWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // KEEP: if a sync is already queued or running, this request is dropped, so repeated calls
        // never stack up.
        WorkManager.getInstance(c).enqueueUniqueWork("sincro-picadas", ExistingWorkPolicy.KEEP, request)
    }

    /** Cuántos envíos quedan sin subir. */
    fun pendientesTotal(c: Context): Int =
        Datos.pendientes(c) +
            Notas.pendientes(c).size +
            Datos.pendientesDeCola(c, "borrados").size +
            Datos.pendientesDeCola(c, "dias_jornada").size

    /**
     * Primero SUBE lo pendiente; y SOLO si la subida no se ha cortado por un fallo de conexión,
     * RESTAURA lo del servidor.
     * Devuelve true si todo quedó al día (subido + restaurado).
     */
    fun sincronizar(c: Context): Boolean {
        // Returning true means that without a login there is nothing pending to report as failed.
        if (Servidor.token(c) == null) return true           // sin usuario, nada que hacer
        if (!hayConexion(c)) return false
        val b = subir(c)
        // A cut skips `restaurar`, so server data never overwrites items still waiting to go up.
        if (b.cortado) {                                     // algo no se ha podido subir: no tocar nada local
            Datos.anotarSincronizacion(c, b.rechazados)
            return false
        }
        val ok = restaurar(c)
        // On a failed restore nothing is recorded, even if the upload itself finished.
        if (ok) Datos.anotarSincronizacion(c, b.rechazados)
        return ok
    }

    /** Resultado de un intento de subida. */
    private class Balance { var subidos = 0; var rechazados = 0; var cortado = false }

    private fun subir(c: Context): Balance {
        val b = Balance()

        // Picadas aún no subidas.
        Datos.picadas(c).filter { !it.subida }.forEach { p ->
            val cuerpo = JSONObject().put("entrada", p.entrada).put("cuando", p.cuando)
            paso(b, enviar(c, "picada", cuerpo)) { Datos.marcarPicadaSubida(c, p.cuando) }
        }

        Datos.trabajos(c).filter { !it.subido }.forEach { t ->
            paso(b, enviarTrabajo(c, t)) { Datos.marcarTrabajoSubido(c, t.id) }
        }

        Notas.pendientes(c).forEach { n ->
            paso(b, enviarNota(c, n)) { Notas.marcarSubida(c, n.id) }
        }

        // Borrados hechos en el móvil pendientes de subir.
        Datos.pendientesDeCola(c, "borrados").forEach { valor ->
            paso(b, enviarBorrado(c, valor)) { Datos.quitarDeCola(c, "borrados", valor) }
        }

        // Resumen de jornada de cada día pendiente.
        Datos.pendientesDeCola(c, "dias_jornada").forEach { dia ->
            paso(b, enviarJornada(c, dia)) {
                Datos.quitarDeCola(c, "dias_jornada", dia)
            }
        }

        return b
    }

    // Aplica el resultado de un envío: cuenta y, si fue OK, marca/borra localmente con `marcar`.
    private inline fun paso(b: Balance, r: Resultado, marcar: () -> Unit) {
        // Once a send is cut, later results are ignored and nothing more is marked. Those items
        // stay pending and the order above (picadas, trabajos, notas, borrados, jornadas) decides
        // what still gets through.
        if (b.cortado) return
        when (r) {
            // Only OK runs `marcar`. A rejected item stays pending and is sent again on every
            // later attempt, counted each time in `rechazados`.
            Resultado.OK -> { marcar(); b.subidos++ }
            Resultado.RECHAZADO -> b.rechazados++
            Resultado.SIN_CONEXION -> b.cortado = true
        }
    }

    /**
     * Descarga del servidor ajustes, picadas, borrados, trabajos y notas y los aplica en este móvil.
     * Devuelve true si la descarga salió bien.
     */
    fun restaurar(c: Context): Boolean {
        // Checked again here because `restaurar` can be called directly, not only from
        // `sincronizar`.
        if (!hayConexion(c) || Servidor.token(c) == null) return false
        return try {
            val r = Servidor.llamar(c, "datos")
            // The token is cleared so later attempts stop until the user logs in again.
            if (r.codigo == 401) {                  // sesión caducada o cuenta desactivada
                Servidor.guardarToken(c, null)
                return false
            }
            if (r.codigo !in 200..299) return false
            val datos = r.datos

            // Ajustes globales (descanso y antelación): aplican a todos los avisos.
            datos.optJSONObject("ajustes")?.let { a ->
                Ajustes.guardarLocal(
                    c,
                    a.optInt("descanso_minutos", Ajustes.DESCANSO_DEFECTO),
                    a.optInt("antelacion_minutos", Ajustes.ANTELACION_DEFECTO)
                )
                // Recalcula todos los avisos con la configuración actualizada.
                NotaAviso.reprogramarTodos(c)
            }

            // Picadas que tiene el SERVIDOR: se importan en el móvil.
            val pic = datos.optJSONArray("picadas") ?: JSONArray()
            // Instantes de las picadas que tiene el servidor.
            val vivas = (0 until pic.length()).map { pic.getJSONObject(it).getLong("cuando") }.toHashSet()
            for (i in 0 until pic.length()) {
                val o = pic.getJSONObject(i)
                Datos.importarPicada(c, o.getBoolean("entrada"), o.getLong("cuando"))
            }

            // Borrados del servidor: quitar en el móvil lo que el servidor ha borrado.
            // Cada entrada es {tipo, id}: "d" = dos números separados por "-", el resto = id numérico
            // de nota ("n") o de trabajo.
            val borrados = datos.optJSONArray("borrados") ?: JSONArray()
            for (i in 0 until borrados.length()) {
                val o = borrados.getJSONObject(i)
                if (o.getString("tipo") == "d") {
                    // "12-34" gives [12, 34]. Non-numeric pieces are dropped, so "12-x" leaves one
                    // part and the entry is ignored.
                    val partes = o.getString("id").split("-").mapNotNull { it.toLongOrNull() }
                    if (partes.size == 2) Datos.quitarPicadasDeServidor(c, partes[0], partes[1], vivas)
                } else {
                    val id = o.getString("id").toLongOrNull() ?: continue
                    if (o.getString("tipo") == "n") {
                        // Solo se quitan las que ya estaban subidas.
                        if (Notas.todas(c).any { it.id == id && it.subida }) Notas.quitarDeServidor(c, id)
                    } else {
                        // Only uploaded trabajos are removed. A local-only one with the same id is
                        // kept.
                        if (Datos.trabajos(c).any { it.id == id && it.subido }) Datos.quitarTrabajoDeServidor(c, id)
                    }
                }
            }

            // Trabajos: completa lo que falta y refleja las ediciones que vienen del servidor; las
            // entradas solo-local (subido=false) se respetan.
            val tr = datos.optJSONArray("trabajos") ?: JSONArray()
            for (i in 0 until tr.length()) {
                val o = tr.getJSONObject(i)
                val id = o.getString("id")
                val idNum = id.toLongOrNull() ?: continue
                val texto = o.getString("texto")
                val nFotos = o.getInt("fotos")
                val cuando = o.getLong("cuando")
                val local = Datos.trabajos(c).firstOrNull { it.id == idNum }
                // Only the photo count is compared, so a photo swapped for another with the same
                // count is not picked up. Local-only entries (subido=false) are never overwritten.
                val cambio = local == null || (
                        local.subido && (local.texto != texto || local.cuando != cuando ||
                            local.fotos.size != nFotos))
                if (cambio) {
                    // A single failed photo aborts the whole restore. Entries already imported
                    // stay, and the remaining ones wait for the next attempt.
                    val paths = descargarFotos(c, "t", id, nFotos, "t_$idNum") ?: return false
                    val nuevo = Trabajo(idNum, cuando, texto, paths, true)
                    if (local == null) Datos.importarTrabajo(c, nuevo) else Datos.reemplazarTrabajo(c, nuevo)
                }
            }

            // Notas: completa las que faltan y refleja las ediciones del servidor en las ya subidas,
            // junto con el aviso de cada una.
            val notas = datos.optJSONArray("notas") ?: JSONArray()
            for (i in 0 until notas.length()) {
                val o = notas.getJSONObject(i)
                val id = o.getString("id")
                val idNum = id.toLongOrNull() ?: continue
                val texto = o.getString("texto")
                val dia = o.getString("dia")
                val creada = o.getLong("creada")
                val nFotos = o.getInt("fotos")
                // 0 means the note has no reminder, the same convention `enviarNota` uses when
                // sending.
                val avisoServidor = o.optLong("aviso", 0L)   // 0 si no tenía el check de aviso
                val local = Notas.todas(c).firstOrNull { it.id == idNum }
                // Aviso: replica el estado del servidor (activado o no) en este móvil.
                if (local == null || local.subida) NotaAviso.sincronizarDelServidor(c, idNum, avisoServidor)
                val cambio = local == null || (
                        local.subida && (local.texto != texto || local.dia != dia ||
                            local.fotos.size != nFotos))
                if (cambio) {
                    val paths = descargarFotos(c, "n", id, nFotos, "n_$idNum") ?: return false
                    val nueva = Nota(idNum, dia, creada, texto, paths, true)
                    if (local == null) Notas.importar(c, nueva) else Notas.reemplazar(c, nueva)
                }
            }
            true
        } catch (e: IOException) {
            false
        } catch (e: JSONException) {
            // This also covers a required field missing from any entry (getLong, getString…),
            // which aborts the rest of the restore.
            false                                   // respuesta malformada
        }
    }

    /** Clasificación del resultado de un envío al servidor. */
    private enum class Resultado { OK, RECHAZADO, SIN_CONEXION }

    private fun enviarTrabajo(c: Context, t: Trabajo): Resultado {
        // An unreadable photo makes the item RECHAZADO, so it stays pending and is retried later.
        val fotos = fotosJpeg(c, t.fotos) ?: return Resultado.RECHAZADO
        val campos = mapOf("id" to t.id.toString(), "cuando" to t.cuando.toString(), "texto" to t.texto)
        return enviarMulti(c, "trabajo", campos, fotos)
    }

    private fun enviarNota(c: Context, n: Nota): Resultado {
        val fotos = fotosJpeg(c, n.fotos) ?: return Resultado.RECHAZADO
        val aviso = NotaAviso.cuando(c, n.id) ?: 0L          // 0 = sin aviso
        val campos = mapOf(
            "id" to n.id.toString(), "dia" to n.dia, "creada" to n.creada.toString(),
            "texto" to n.texto, "aviso" to aviso.toString()
        )
        return enviarMulti(c, "nota", campos, fotos)
    }

    /** Borrado local -> servidor. El valor de la cola es "<tipo>:<id>"; "n" = nota, el resto = trabajo. */
    private fun enviarBorrado(c: Context, valor: String): Resultado {
        val partes = valor.split(":", limit = 2)
        // Returning OK makes `paso` drop the malformed value from the queue instead of retrying it
        // forever.
        if (partes.size != 2) return Resultado.OK            // entrada inservible: se retira de la cola
        // Any type other than "n", including an empty one, is sent as a trabajo deletion.
        val accion = if (partes[0] == "n") "nota_borrar" else "trabajo_borrar"
        return enviar(c, accion, JSONObject().put("id", partes[1]))
    }

    /** Sube (y sobrescribe en el servidor) el resumen de jornada de un día. */
    private fun enviarJornada(c: Context, dia: String): Resultado {
        val j = jornadaDelDia(c, dia)
        val cuerpo = JSONObject()
            .put("dia", dia).put("horas", j.horas).put("entrada", j.entrada).put("salida", j.salida)
        return enviar(c, "jornada", cuerpo)
    }

    /** Envío JSON genérico con la clasificación del resultado. */
    private fun enviar(c: Context, accion: String, cuerpo: JSONObject): Resultado {
        return try {
            resultado(c, Servidor.llamar(c, accion, cuerpo))
        } catch (e: IOException) {
            Resultado.SIN_CONEXION
        }
    }

    /** Envío multipart (nota o trabajo) con la clasificación del resultado. */
    private fun enviarMulti(
        c: Context, accion: String, campos: Map<String, String>, fotos: List<ByteArray>,
    ): Resultado {
        return try {
            resultado(c, Servidor.enviarMultipart(c, accion, campos, fotos))
        } catch (e: IOException) {
            Resultado.SIN_CONEXION
        }
    }

    /** Traduce la respuesta del servidor: 2xx OK; 4xx definitivo (rechazado); 401 sesión caducada; el resto, reintentable. */
    private fun resultado(c: Context, r: Servidor.Respuesta): Resultado = when {
        // Clearing the token makes `sincronizar` return true at once (no user) until a new login,
        // and counting it as a cut stops any further marking in this pass.
        r.codigo == 401 -> { Servidor.guardarToken(c, null); Resultado.SIN_CONEXION }  // volver a entrar
        r.codigo in 200..299 -> Resultado.OK
        // 408 and 429 must be tested before the 4xx range, and 401 before both. Otherwise they
        // would count as final rejections and never be retried.
        r.codigo == 408 || r.codigo == 429 -> Resultado.SIN_CONEXION   // transitorio: reintentar luego
        r.codigo in 400..499 -> Resultado.RECHAZADO   // rechazo definitivo
        else -> Resultado.SIN_CONEXION                // resto de códigos: reintentar luego
    }

    /** Resumen de un día: horas, primera entrada y última salida. */
    private class Jornada(val horas: Double, val entrada: String, val salida: String)

    private fun jornadaDelDia(c: Context, dia: String): Jornada {
        var suma = 0.0
        var primera: Long? = null
        var ultima: Long? = null
        var abierta: Long? = null
        /**
         * Walks picadas in time order. Each exit closes the latest open entry, a second entry
         * replaces the first, and an exit with no open entry is ignored.
         */
        for (p in Datos.picadas(c).sortedBy { it.cuando }) {
            if (p.entrada) abierta = p.cuando
            else {
                abierta?.let { ini ->
                    if (Datos.claveDia(ini) == dia) {
                        // 3.6e6 ms per hour: entry 08:00, exit 12:30 gives 4.5.
                        suma += (p.cuando - ini) / 3.6e6
                        if (primera == null) primera = ini
                        ultima = p.cuando
                    }
                }
                abierta = null
            }
        }
        /**
         * Rounded to two decimals: 7 h 20 min = 7.333… gives 7.33.
         */
        val horas = Math.round(suma * 100) / 100.0
        /**
         * With no closed pair that day, both times are empty strings and hours are 0.0.
         */
        return Jornada(horas, primera?.let { hora(it) } ?: "", ultima?.let { hora(it) } ?: "")
    }

    private fun hora(t: Long): String {
        // Uses the device's default time zone.
        val cal = Calendar.getInstance().apply { timeInMillis = t }
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }

    /** Convierte las fotos (URI locales) a JPEGs reducidos en memoria. Null si alguna falla. */
    private fun fotosJpeg(c: Context, uris: List<String>): List<ByteArray>? {
        val out = ArrayList<ByteArray>()
        for (uri in uris) {
            // A photo that can't be opened (file gone, permission lost) throws rather than giving null.
            val b = (try { fotoJpeg(c, uri) } catch (e: IOException) { null } catch (e: SecurityException) { null })
                ?: return null   // si una no puede codificarse, no se subirá la nota
            out.add(b)
        }
        return out
    }

    /**
     * Descarga del servidor las fotos de un elemento (se sirven de una en una) y las guarda en
     * ficheros locales. Devuelve su URI ordenada, o null si alguna no pudo bajar en este intento.
     */
    private fun descargarFotos(c: Context, tipo: String, id: String, n: Int, clave: String): List<String>? {
        // Files are named `<clave>_<i>.jpg`, so a later download of the same item overwrites them
        // in place.
        val dir = File(c.filesDir, "restaurados").apply { mkdirs() }
        val uris = ArrayList<String>()
        for (i in 0 until n) {
            val r = Servidor.llamar(c, "foto", null, id, "&tipo=$tipo&n=$i")
            // On a non-2xx reply the files already written are left on disk.
            if (r.codigo !in 200..299) return null
            val archivo = File(dir, "${clave}_$i.jpg")
            val bytes = Base64.decode(r.datos.getString("foto"), Base64.DEFAULT)
            archivo.writeBytes(bytes)
            uris.add(Uri.fromFile(archivo).toString())
        }
        return uris
    }

    /** Reduce una imagen (URI local) a JPEG en memoria. Null si falla la lectura o la codificación. */
    private fun fotoJpeg(c: Context, uri: String): ByteArray? {
        val u = Uri.parse(uri)
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Con inJustDecodeBounds solo se leen las medidas (decodeStream devuelve null).
        (c.contentResolver.openInputStream(u) ?: return null).use { BitmapFactory.decodeStream(it, null, opts) }
        var muestreo = 1
        // Halves until both sides fit in LADO_FOTO: 4000×3000 gives muestreo 4 (1000×750). If the
        // bounds read failed, the sizes are not positive and muestreo stays 1.
        while (opts.outWidth / muestreo > LADO_FOTO || opts.outHeight / muestreo > LADO_FOTO) muestreo *= 2
        val reducidas = BitmapFactory.Options().apply { inSampleSize = muestreo }
        // A second stream is needed because the first was consumed by the bounds pass.
        val bmp = c.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, reducidas) }
            ?: return null
        val salida = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, salida)
        // Frees the pixel memory right after compressing, before the next photo is decoded.
        bmp.recycle()
        return salida.toByteArray()
    }
}
