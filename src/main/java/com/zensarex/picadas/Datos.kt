/*
 * Stores clock-ins and clock-outs (Picada) and jobs (Trabajo) as JSON arrays in one private
 * SharedPreferences file, along with pending-upload queues kept as JSON string sets and the
 * last-sync stats. Each list mutator reads the whole list, changes it in memory and writes it
 * back. The @Synchronized methods serialize those read-modify-write cycles on the object's
 * monitor. Adding a punch queues its day key in "dias_jornada", and deleting a job queues "t:id"
 * in "borrados", while imports and server-driven removals queue nothing. Upload state is kept per
 * record in the subida/subido flags, which pendientes counts.
 */
package com.zensarex.picadas

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Datos {

    private const val NOMBRE = "picadas"

    /**
     * Lists, queues and sync stats are all separate keys in this single MODE_PRIVATE file.
     */
    private fun prefs(c: Context) = c.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE)

    /* ---- Fichajes ---- */

    fun picadas(c: Context): MutableList<Picada> {
        val lista = mutableListOf<Picada>()
        // A missing key parses as "[]", giving an empty list, and a record without "subida" loads
        // as not uploaded. A record missing "entrada" or "cuando" makes getBoolean/getLong throw
        // JSONException.
        val a = JSONArray(prefs(c).getString("picadas", "[]"))
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            lista.add(Picada(o.getBoolean("entrada"), o.getLong("cuando"), o.optBoolean("subida", false)))
        }
        return lista
    }

    private fun guardarPicadas(c: Context, lista: List<Picada>) {
        val a = JSONArray()
        for (p in lista) {
            a.put(JSONObject().put("entrada", p.entrada).put("cuando", p.cuando).put("subida", p.subida))
        }
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next picadas() call already sees this list.
        prefs(c).edit().putString("picadas", a.toString()).apply()
    }

    /* ---- Trabajos ---- */

    fun trabajos(c: Context): MutableList<Trabajo> {
        val lista = mutableListOf<Trabajo>()
        val a = JSONArray(prefs(c).getString("trabajos", "[]"))
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            // "fotos" must be present, while "subido" is optional and defaults to false.
            val fotos = o.getJSONArray("fotos")
            lista.add(
                Trabajo(
                    o.getLong("id"),
                    o.getLong("cuando"),
                    o.getString("texto"),
                    (0 until fotos.length()).map { fotos.getString(it) },
                    o.optBoolean("subido", false)
                )
            )
        }
        return lista
    }

    private fun guardarTrabajos(c: Context, lista: List<Trabajo>) {
        val a = JSONArray()
        for (t in lista) {
            val fotos = JSONArray()
            for (f in t.fotos) fotos.put(f)
            a.put(
                JSONObject()
                    .put("id", t.id)
                    .put("cuando", t.cuando)
                    .put("texto", t.texto)
                    .put("fotos", fotos)
                    .put("subido", t.subido)
            )
        }
        prefs(c).edit().putString("trabajos", a.toString()).apply()
    }

    /* ---- Apuntar ---- */

    /** Apunta una entrada o salida. Si es entrada, cancela el aviso de descanso. */
    @Synchronized
    fun anadirPicada(c: Context, entrada: Boolean, cuando: Long) {
        val l = picadas(c)
        l.add(Picada(entrada, cuando))
        guardarPicadas(c, l)
        // Queued by day, so several punches on the same day leave a single entry in the set.
        encolar(c, "dias_jornada", claveDia(cuando))
        // Clocking in cancels the break notice, and clocking out schedules it.
        if (entrada) AvisoDescanso.cancelar(c)
        else AvisoDescanso.programar(c)
    }

    /** Clave del día: YYYYMMDD. */
    fun claveDia(ms: Long): String {
        // Uses the device's default time zone and zero-based months, so MONTH 0 prints as 01, and
        // every field is zero-padded to eight digits in total.
        val d = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        return "%04d%02d%02d".format(
            d.get(java.util.Calendar.YEAR),
            d.get(java.util.Calendar.MONTH) + 1,
            d.get(java.util.Calendar.DAY_OF_MONTH)
        )
    }

    /* ---- Trabajos ---- */

    /** Guarda un trabajo nuevo. */
    @Synchronized
    fun anadirTrabajo(c: Context, t: Trabajo) {
        val l = trabajos(c)
        l.add(t)
        guardarTrabajos(c, l)
    }

    @Synchronized
    fun eliminarTrabajo(c: Context, id: Long) {
        val l = trabajos(c)
        l.removeAll { it.id == id }
        guardarTrabajos(c, l)
        // The "t:" prefix marks a job deletion in "borrados". It is queued even when no job had
        // that id.
        encolar(c, "borrados", "t:$id")
    }

    /** Guarda un trabajo editado y lo marca como no subido. */
    @Synchronized
    fun actualizarTrabajo(c: Context, t: Trabajo) {
        val l = trabajos(c)
        val i = l.indexOfFirst { it.id == t.id }
        // Forcing subido to false makes pendientes count the job again. An unknown id leaves the
        // list unchanged, but the list is still rewritten.
        if (i >= 0) l[i] = Trabajo(t.id, t.cuando, t.texto, t.fotos, false)
        guardarTrabajos(c, l)
    }

    /** Sustituye un trabajo y lo marca como subido. */
    @Synchronized
    fun reemplazarTrabajo(c: Context, t: Trabajo) {
        val l = trabajos(c)
        val i = l.indexOfFirst { it.id == t.id }
        if (i >= 0) l[i] = Trabajo(t.id, t.cuando, t.texto, t.fotos, true)
        guardarTrabajos(c, l)
    }

    /** Quita un trabajo del móvil SIN encolar su borrado. */
    @Synchronized
    fun quitarTrabajoDeServidor(c: Context, id: Long) {
        // Unlike eliminarTrabajo, this adds nothing to "borrados".
        val l = trabajos(c)
        l.removeAll { it.id == id }
        guardarTrabajos(c, l)
    }

    /* ---- Borrar un día entero (picadas y trabajos del rango) ---- */

    /** Borra las picadas y trabajos del rango y los quita de las colas de pendientes.
     *  Devuelve cuántas picadas y cuántos trabajos se han borrado. */
    @Synchronized
    fun borrarDia(c: Context, desde: Long, hasta: Long): Pair<Int, Int> {
        val pl = picadas(c)
        val nPic = pl.size
        // The range is half-open: with desde at midnight and hasta at the next midnight, only
        // punches of that one day go.
        pl.removeAll { it.cuando in desde until hasta }
        guardarPicadas(c, pl)

        val tl = trabajos(c)
        // The removed jobs are collected before removeAll so their ids can still be taken off the
        // queue.
        val quitados = tl.filter { it.cuando in desde until hasta }
        tl.removeAll { it.cuando in desde until hasta }
        guardarTrabajos(c, tl)
        for (t in quitados) quitarDeCola(c, "borrados", "t:${t.id}")
        // Only the key of the day that contains desde is dequeued, whatever the length of the
        // range.
        quitarDeCola(c, "dias_jornada", claveDia(desde))
        // If the last remaining punch is not an entry, the break notice is cancelled.
        if (!estaDentro(c)) AvisoDescanso.cancelar(c)
        // For example, 10 punches before and 7 after gives (3, number of removed jobs).
        return (nPic - pl.size) to quitados.size
    }

    /** Quita del móvil las picadas ya subidas del rango que no están en `enServidor`.
     *  No encola nada. */
    @Synchronized
    fun quitarPicadasDeServidor(c: Context, desde: Long, hasta: Long, enServidor: Set<Long>) {
        val pl = picadas(c)
        // Punches not yet uploaded are always kept. removeAll returns true only if something went,
        // so the write is skipped otherwise.
        val quitadas = pl.removeAll { it.subida && it.cuando in desde until hasta && it.cuando !in enServidor }
        if (quitadas) guardarPicadas(c, pl)
    }

    /* ---- Sincronización ---- */

    fun anotarSincronizacion(c: Context, rechazados: Int) {
        // The time and the rejected count are stored in one edit, so they change together.
        prefs(c).edit()
            .putLong("ultima_sync", System.currentTimeMillis())
            .putInt("rechazados", rechazados)
            .apply()
    }

    fun ultimaSincronizacion(c: Context) = prefs(c).getLong("ultima_sync", 0L)

    fun rechazados(c: Context) = prefs(c).getInt("rechazados", 0)

    /* ---- Importar ---- */

    /** Apunta sin encolar: entra ya marcada como subida. */
    @Synchronized
    fun importarPicada(c: Context, entrada: Boolean, cuando: Long) {
        val l = picadas(c)
        // No importamos el mismo instante dos veces.
        if (l.any { it.cuando == cuando }) return
        // Marked as uploaded, so pendientes does not count it.
        l.add(Picada(entrada, cuando, true))
        guardarPicadas(c, l)
    }

    @Synchronized
    fun importarTrabajo(c: Context, t: Trabajo) {
        val l = trabajos(c)
        // A duplicate id is ignored, and the incoming job keeps whatever subido flag it carries.
        if (l.any { it.id == t.id }) return
        l.add(t)
        guardarTrabajos(c, l)
    }

    /* ---- Cola de pendientes como conjunto de claves (sin repetidos) ---- */

    private fun cola(c: Context, clave: String): MutableSet<String> {
        val a = JSONArray(prefs(c).getString(clave, "[]"))
        // toMutableSet drops repeats and keeps first-insertion order, so toList later returns the
        // queue in that order.
        return (0 until a.length()).map { a.getString(it) }.toMutableSet()
    }

    @Synchronized
    fun encolar(c: Context, clave: String, valor: String) {
        val s = cola(c, clave)
        // Adding a value already present changes nothing, but the queue is still rewritten.
        s.add(valor)
        prefs(c).edit().putString(clave, JSONArray(s.toList()).toString()).apply()
    }

    @Synchronized
    fun quitarDeCola(c: Context, clave: String, valor: String) {
        val s = cola(c, clave)
        s.remove(valor)
        prefs(c).edit().putString(clave, JSONArray(s.toList()).toString()).apply()
    }

    fun pendientesDeCola(c: Context, clave: String) = cola(c, clave).toList()

    @Synchronized
    fun marcarPicadaSubida(c: Context, cuando: Long) {
        val l = picadas(c)
        // filter returns the same objects held in l, so setting subida here changes the list being
        // saved. Every punch with exactly that timestamp is marked.
        l.filter { it.cuando == cuando }.forEach { it.subida = true }
        guardarPicadas(c, l)
    }

    @Synchronized
    fun marcarTrabajoSubido(c: Context, id: Long) {
        val l = trabajos(c)
        l.filter { it.id == id }.forEach { it.subido = true }
        guardarTrabajos(c, l)
    }

    /** Cuántas picadas y trabajos faltan por subir. */
    fun pendientes(c: Context): Int =
        picadas(c).count { !it.subida } + trabajos(c).count { !it.subido }

    /** ¿Está dentro ahora? */
    fun estaDentro(c: Context) = picadas(c).lastOrNull()?.entrada == true

    /** Milisegundos trabajados hoy. */
    fun milisHoy(c: Context, ahora: Long = System.currentTimeMillis()): Long {
        // The end of the day comes from adding one calendar day rather than 24 hours, so days with
        // a clock change last 23 or 25 hours.
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = inicioDeDia(ahora) }
        cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
        // Takes trabajadoMs from Jornada.resumen over [start of today, start of tomorrow),
        // evaluated at ahora.
        return Jornada.resumen(picadas(c), inicioDeDia(ahora), cal.timeInMillis, ahora).trabajadoMs
    }

    private fun inicioDeDia(ms: Long): Long {
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms }
        // Truncates to local midnight in the default time zone.
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
}
