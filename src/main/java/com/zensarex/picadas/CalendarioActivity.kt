/*
 * Colour getters pick a dark or light value from Tema.oscuro on each call; claveDia turns epoch
 * millis into a local yyyyMMdd key, and limitesDia turns such a key back into that day's local
 * start and next-midnight bounds.
 */
package com.zensarex.picadas

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun getColorVerde(): Int { if (Tema.oscuro) return 0xFF6FCB94.toInt(); return 0xFF2F6F4F.toInt() }

fun getColorVerdeSuave(): Int { if (Tema.oscuro) return 0xFF1F3B2C.toInt(); return 0xFFC8E6D2.toInt() }

fun getColorNaranja(): Int { if (Tema.oscuro) return 0xFFE07A3F.toInt(); return 0xFFB9531A.toInt() }

fun limitesDia(clave: String): Pair<Long, Long> {
    val c = Calendar.getInstance()
    c.set(
        clave.substring(0, 4).toInt(),
        clave.substring(4, 6).toInt() - 1,
        clave.substring(6, 8).toInt(),
        0, 0, 0
    )
    c.set(Calendar.MILLISECOND, 0)
    val ini = c.timeInMillis
    // Adding a calendar day instead of 24 hours keeps the end correct on daylight-saving days.
    c.add(Calendar.DAY_OF_MONTH, 1)
    val fin = c.timeInMillis
    return ini to fin
}

fun claveDia(ms: Long): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms))

fun getBLANCO(): Int = 0xFFFFFFFF.toInt()
