/*
 * Blue colour getters, two following Tema.oscuro and two fixed, plus claveDiaPersonal, which
 * formats epoch millis as a local yyyyMMdd key exactly as claveDia does.
 */
package com.zensarex.picadas

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getAZUL_TEXTO(): Int { if (Tema.oscuro) return 0xFF9DB4F0.toInt(); return 0xFF3B5BA9.toInt() }

fun getAZUL_SUAVE(): Int { if (Tema.oscuro) return 0xFF1E2A44.toInt(); return 0xFFD6E0F5.toInt() }

fun claveDiaPersonal(ms: Long): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms))

fun getAZUL(): Int = 0xFF3B5BA9.toInt()

fun getBLANCO_NOTAS(): Int = 0xFFFFFFFF.toInt()
