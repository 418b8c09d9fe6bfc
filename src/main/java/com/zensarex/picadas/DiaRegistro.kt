package com.zensarex.picadas

/** La fila del registro de un día. */
class DiaRegistro(
    val dia: Int,
    val fecha: String,
    val nombreDia: String,
    val finde: Boolean,
    val entrada: String,
    val salida: String,
    val horas: Double,
    val trabajos: List<String>
)
