package com.zensarex.picadas

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object Ajustes {

    private const val NOMBRE = "picadas_ajustes"
    private const val DESCANSO = "descanso"
    private const val ANTELACION = "antelacion"

    /** Descanso por defecto, en minutos. */
    const val DESCANSO_DEFECTO = 90

    /** Antelación del aviso por defecto, en minutos. */
    const val ANTELACION_DEFECTO = 5

    /** Descansos que el usuario puede elegir, en minutos. */
    val opcionesDescanso = listOf(30, 45, 60, 90, 120, 150, 180)

    /** Antelaciones que el usuario puede elegir, en minutos. */
    val opcionesAntelacion = listOf(0, 5, 10, 15, 30, 60)

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE)

    fun descansoMinutos(c: Context): Int = prefs(c).getInt(DESCANSO, DESCANSO_DEFECTO)
    fun antelacionMinutos(c: Context): Int = prefs(c).getInt(ANTELACION, ANTELACION_DEFECTO)

    fun descansoMs(c: Context): Long = descansoMinutos(c) * 60_000L
    fun antelacionMs(c: Context): Long = antelacionMinutos(c) * 60_000L

    /** Guarda los ajustes en el móvil, sin tocar el servidor. */
    fun guardarLocal(c: Context, descanso: Int, antelacion: Int) {
        prefs(c).edit().putInt(DESCANSO, descanso).putInt(ANTELACION, antelacion).apply()
    }

    /**
     * Los guarda en el servidor. Si los acepta, se guardan también en el móvil y se reprograman
     * los avisos ya puestos.
     * Devuelve null si ha ido bien, o el motivo legible si no (sin conexión, o el servidor se niega).
     */
    fun guardar(c: Context, descanso: Int, antelacion: Int): String? {
        val cuerpo = JSONObject()
            .put("descanso_minutos", descanso)
            .put("antelacion_minutos", antelacion)
        return try {
            val r = Servidor.llamar(c, "ajustes", cuerpo)
            if (r.codigo in 200..299) {
                guardarLocal(c, descanso, antelacion)
                NotaAviso.reprogramarTodos(c)
                null
            } else {
                r.datos.optString("error", "No se han podido guardar los ajustes.")
            }
        } catch (e: Exception) {
            "No hay conexión con el servidor, así que los ajustes no se han guardado."
        }
    }
}
