package com.zensarex.picadas

import java.util.Calendar

// La hora de ese día en el móvil.
fun instanteDia(clave: String, hora: Int, minuto: Int): Long =
    Calendar.getInstance().apply {
        set(clave.substring(0, 4).toInt(), clave.substring(4, 6).toInt() - 1,
            clave.substring(6, 8).toInt(), hora, minuto, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
