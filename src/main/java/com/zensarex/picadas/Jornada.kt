package com.zensarex.picadas

/**
 * Tramos trabajados y descansos de un rango de tiempo, a partir de las picadas.
 */
object Jornada {

    /**
     * Empareja entradas y salidas dentro de [desde, hasta) como el registro: una segunda entrada
     * sustituye a la pendiente y una salida sin entrada no cuenta. Una entrada aún abierta suma
     * hasta ahora (sin pasar de hasta).
     */
    fun resumen(picadas: List<Picada>, desde: Long, hasta: Long, ahora: Long): ResumenDia {
        val trabajos = mutableListOf<Tramo>()
        var pendiente: Long? = null
        for (p in picadas.sortedBy { it.cuando }) {
            if (p.cuando < desde || p.cuando >= hasta) continue
            if (p.entrada) pendiente = p.cuando
            else pendiente?.let { trabajos.add(Tramo(it, p.cuando)); pendiente = null }
        }
        // Descansos: de cada salida a la entrada siguiente, también la que sigue abierta.
        val inicios = trabajos.drop(1).map { it.inicio } + listOfNotNull(pendiente)
        val descansos = trabajos.zip(inicios) { t, i -> Tramo(t.fin, i) }
        val abierto = pendiente?.let { (minOf(ahora, hasta) - it).coerceAtLeast(0L) } ?: 0L
        return ResumenDia(trabajos, descansos, pendiente, trabajos.sumOf { it.duracion } + abierto)
    }
}
