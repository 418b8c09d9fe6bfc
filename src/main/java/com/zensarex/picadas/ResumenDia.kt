package com.zensarex.picadas

/** Resumen del día: tramos trabajados y de descanso, inicio de la jornada abierta (si la hay) y tiempo trabajado. */
class ResumenDia(val trabajos: List<Tramo>, val descansos: List<Tramo>, val abiertaDesde: Long?, val trabajadoMs: Long)
