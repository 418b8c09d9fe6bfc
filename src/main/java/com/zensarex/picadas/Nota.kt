package com.zensarex.picadas

// Una nota de un día, con su texto y sus fotos.

class Nota(
    val id: Long,
    val dia: String,
    val creada: Long,
    val texto: String,
    val fotos: List<String>,
    var subida: Boolean = false,
)
