package com.zensarex.picadas

import android.content.Context

/** Tema claro u oscuro, guardado en las preferencias. Los colores de Util lo leen al vuelo. */
object Tema {
    private const val CLAVE = "tema_oscuro"

    var oscuro = false

    private fun prefs(c: Context) = c.getSharedPreferences("picadas", Context.MODE_PRIVATE)

    fun cargar(c: Context) { oscuro = prefs(c).getBoolean(CLAVE, false) }

    /** Pasa al otro tema y lo guarda. */
    fun cambiar(c: Context) {
        oscuro = !oscuro
        prefs(c).edit().putBoolean(CLAVE, oscuro).apply()
    }
}
