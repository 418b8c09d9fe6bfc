package com.zensarex.picadas

/** Un tramo de tiempo, de inicio a fin (milisegundos). */
class Tramo(val inicio: Long, val fin: Long) {
    val duracion: Long get() = fin - inicio
}
