package com.zensarex.picadas

/**
 * Tramos de trabajo y de descanso de un grupo, con su descanso largo si lo hay.
 */
class Grupo(val trabajos: List<Tramo>, val descansos: List<Tramo>, val descansoLargo: Tramo?) {
    /**
     * Only work segments count; breaks are excluded.
     */
    val trabajadoMs: Long get() = trabajos.sumOf { it.duracion }
}
