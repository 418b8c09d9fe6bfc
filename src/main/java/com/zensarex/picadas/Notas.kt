package com.zensarex.picadas

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anotaciones sueltas por día, con texto y fotos, guardadas en las preferencias.
 */
object Notas {

    private const val NOMBRE = "picadas_notas"

    private fun prefs(c: Context) = c.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE)

    /** Todas las notas, de cualquier fecha. */
    fun todas(c: Context): MutableList<Nota> {
        // A missing key yields "[]", so the first run gives an empty list and the `!!` cannot
        // fail. A stored string that is not a JSON array makes the constructor throw.
        val raw = prefs(c).getString("notas", "[]")!!
        val arr = JSONArray(raw)
        val resultado = mutableListOf<Nota>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Every field except "subida" is read with get*, which throws if it is missing. A
            // missing "subida" counts as false, so that entry shows up in pendientes.
            val fotosArr = o.getJSONArray("fotos")
            resultado.add(
                Nota(
                    id = o.getLong("id"),
                    dia = o.getString("dia"),
                    creada = o.getLong("creada"),
                    texto = o.getString("texto"),
                    fotos = List(fotosArr.length()) { j -> fotosArr.getString(j) },
                    subida = o.optBoolean("subida", false)
                )
            )
        }
        return resultado
    }

    private fun guardarTodas(c: Context, notas: List<Nota>) {
        val arr = JSONArray()
        for (n in notas) {
            arr.put(JSONObject().apply {
                put("id", n.id)
                put("dia", n.dia)
                put("creada", n.creada)
                put("texto", n.texto)
                put("fotos", JSONArray(n.fotos))
                put("subida", n.subida)
            })
        }
        // The whole list is rewritten every time. apply() updates the in-memory preferences at
        // once, so the next todas already sees this list.
        prefs(c).edit().putString("notas", arr.toString()).apply()
    }

    /** Notas de un día concreto, más nuevas primero. */
    fun delDia(c: Context, dia: String): List<Nota> =
        todas(c).filter { it.dia == dia }.sortedByDescending { it.creada }

    /** Cantidad de notas por día. */
    fun contarPorDia(c: Context): Map<String, Int> =
        todas(c).groupingBy { it.dia }.eachCount()

    /** Las que aún no han subido. */
    fun pendientes(c: Context): List<Nota> = todas(c).filter { !it.subida }

    /** Borra todas las notas de un día. Devuelve cuántas eran. */
    @Synchronized
    fun borrarDia(c: Context, dia: String): Int {
        // Each change reads, edits and rewrites the full list. @Synchronized on the object stops
        // two callers in this process from overwriting each other's changes.
        val notas = todas(c)
        val delDia = notas.filter { it.dia == dia }
        // Quita los avisos locales de esas notas.
        for (n in delDia) {
            NotaAviso.quitarLocal(c, n.id)
        }
        notas.removeAll { it.dia == dia }
        guardarTodas(c, notas)
        for (n in delDia) {
            // This runs only after the list is saved. It removes any "n:<id>" entries that
            // eliminar queued under "borrados".
            Datos.quitarDeCola(c, "borrados", "n:" + n.id)
        }
        return delDia.size
    }

    @Synchronized
    fun marcarSubida(c: Context, id: Long) {
        val notas = todas(c)
        notas.filter { it.id == id }.forEach { it.subida = true }
        guardarTodas(c, notas)
    }

    /** Añade una nota ya subida. Si ya estaba, no toca nada. */
    @Synchronized
    fun importar(c: Context, nota: Nota) {
        val notas = todas(c)
        // A duplicate id returns without writing anything.
        if (notas.any { it.id == nota.id }) return
        // The note is copied with subida forced to true, so an imported note never appears in
        // pendientes.
        notas.add(Nota(nota.id, nota.dia, nota.creada, nota.texto, nota.fotos, true))
        guardarTodas(c, notas)
    }

    /** Sustituye la nota con el mismo id, marcándola como subida. */
    @Synchronized
    fun reemplazar(c: Context, nota: Nota) {
        val notas = todas(c)
        val i = notas.indexOfFirst { it.id == nota.id }
        // If no note has that id, nothing is replaced, but the list is still rewritten.
        if (i >= 0) notas[i] = Nota(nota.id, nota.dia, nota.creada, nota.texto, nota.fotos, true)
        guardarTodas(c, notas)
    }

    @Synchronized
    fun marcarPendiente(c: Context, id: Long) {
        val notas = todas(c)
        notas.filter { it.id == id }.forEach { it.subida = false }
        guardarTodas(c, notas)
    }

    /** Quita una nota sin tocar la cola. */
    @Synchronized
    fun quitarDeServidor(c: Context, id: Long) {
        // Unlike eliminar, this leaves the reminder and the "borrados" queue untouched.
        guardarTodas(c, todas(c).filter { it.id != id })
    }

    @Synchronized
    fun eliminar(c: Context, id: Long) {
        guardarTodas(c, todas(c).filter { it.id != id })
        NotaAviso.quitar(c, id)
        // The key format "n:<id>" matches the one borrarDia removes.
        Datos.encolar(c, "borrados", "n:" + id)
    }

    @Synchronized
    fun anadir(c: Context, dia: String, texto: String, fotos: List<String>): Long {
        // The id and the creation time are the same millisecond value. It is returned so the
        // caller can refer to the new note.
        val ahora = System.currentTimeMillis()
        val notas = todas(c)
        notas.add(Nota(id = ahora, dia = dia, creada = ahora, texto = texto, fotos = fotos))
        guardarTodas(c, notas)
        return ahora
    }
}
