package com.zensarex.picadas

/**
 * Aviso para no olvidarse de fichar.
 *
 * Cada uno con su mensaje (vacío = uno de serie) y los días que vale.
 * Los días se guardan como 7 bits en un número (el bit 0 es el lunes).
 */
data class Aviso(
    val id: Int,
    val hora: Int,
    val minuto: Int,
    val activo: Boolean,
    val mensaje: String = "",
    val dias: Int = LABORABLES,
    val voz: Boolean = false,
) {
    /** ¿Salta en este día de la semana? (día en formato Calendar.DAY_OF_WEEK) */
    fun avisaEl(diaCalendar: Int): Boolean {
        // Calendar numbers Sunday 1 to Saturday 7, so Sunday gives (1+5)%7 = 6 and Monday (2+5)%7
        // = 0, matching the bit order of dias.
        val bit = (diaCalendar + 5) % 7 // lunes = 0 ... domingo = 6
        return dias and (1 shl bit) != 0
    }

    fun textoAviso(): String =
        mensaje.trim().ifEmpty { "Recuerda registrar tu entrada en Picadas." }

    companion object {
        const val LABORABLES = 31 // lunes a viernes

        val LETRAS = listOf("L", "M", "X", "J", "V", "S", "D")
        val NOMBRES = listOf(
            "lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo",
        )

        /**
         * Bits above the seventh are ignored. 96 is bits 5 and 6 (Saturday and Sunday), and 127 is
         * all seven.
         */
        fun textoDias(dias: Int): String = when (dias and 0b1111111) {
            0 -> "ningún día"
            LABORABLES -> "de lunes a viernes"
            96 -> "sábados y domingos"
            127 -> "todos los días"
            else -> {
                val elegidos = NOMBRES.filterIndexed { i, _ -> dias and (1 shl i) != 0 }
                // A single day gets an "s" only if it lacks one, so sábado becomes sábados.
                if (elegidos.size == 1) {
                    "los ${if (elegidos[0].endsWith("s")) elegidos[0] else elegidos[0] + "s"}"
                } else {
                    val inicio = elegidos.dropLast(1).joinToString(", ")
                    "$inicio y ${elegidos.last()}"
                }
            }
        }
    }
}
