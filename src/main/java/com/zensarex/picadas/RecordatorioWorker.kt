package com.zensarex.picadas

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar

/**
 * Muestra el aviso cuando llega su hora y deja programado el siguiente.
 * Se comprueba a qué hora tocaba realmente en vez de fiarse de cuándo se ha despertado.
 */
class RecordatorioWorker(c: Context, p: WorkerParameters) : Worker(c, p) {

    override fun doWork(): Result {
        val ctx = applicationContext
        val id = inputData.getInt(Recordatorio.CLAVE_ID, -1)
        // A missing id (read as -1) or a deleted reminder ends as success, so nothing is retried
        // or scheduled again.
        val aviso = Recordatorio.todos(ctx).firstOrNull { it.id == id } ?: return Result.success()
        if (!aviso.activo) return Result.success()

        val ahora = System.currentTimeMillis()
        // Hora prevista más cercana a ahora: como mucho 6 horas por delante.
        var previsto = Recordatorio.proximaVez(aviso, ahora - 6 * 3_600_000L)
        // Searching from 6 h back and stepping back a day if needed picks the nearest occurrence.
        // With an 08:00 reminder at 20:00, the search gives tomorrow 08:00 (12 h ahead), so it
        // uses today 08:00.
        if (previsto - ahora > 6 * 3_600_000L) previsto -= 24 * 3_600_000L

        // Si todavía no es la hora, se vuelve a programar.
        if (ahora < previsto - 2 * 60_000L) {
            Recordatorio.programar(ctx, aviso, ahora)
            return Result.success()
        }

        // Solo se avisa si no han pasado más de 3 horas desde la hora prevista, es día de avisar
        // y no se está ya dentro de la jornada.
        if (ahora <= previsto + 3 * 3_600_000L && aviso.avisaEl(Calendar.getInstance().apply { timeInMillis = previsto }.get(Calendar.DAY_OF_WEEK)) && !Datos.estaDentro(ctx)) {
            Recordatorio.mostrar(ctx, id, aviso.textoAviso())
            if (aviso.voz) Voz.decir(ctx, aviso.textoAviso())
        }
        // Scheduling from at least one minute after the due time keeps this same occurrence from
        // being picked again.
        Recordatorio.programar(ctx, aviso, maxOf(ahora, previsto + 60_000L))
        return Result.success()
    }

}
