package com.zensarex.picadas

/**
 * A top-level private constant, visible only within this file.
 */
private const val PETICION_OPCIONES = 10
