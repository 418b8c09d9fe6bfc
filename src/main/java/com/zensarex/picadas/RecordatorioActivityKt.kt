package com.zensarex.picadas

/** Fondo de los botones: el mismo color que las líneas. */
private val FONDO_BOTON = LINEA
