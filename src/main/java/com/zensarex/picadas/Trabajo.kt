package com.zensarex.picadas

// Un trabajo hecho, con su descripción y sus fotos (URIs en texto).

class Trabajo(
    val id: Long,
    val cuando: Long,
    val texto: String,
    val fotos: List<String>,
    var subido: Boolean = false,
)
