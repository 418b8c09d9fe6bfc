package com.zensarex.picadas

// Un fichaje: entrada o salida, con su instante.

class Picada(val entrada: Boolean, val cuando: Long, var subida: Boolean = false)
