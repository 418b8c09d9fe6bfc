package com.zensarex.picadas

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Envía en segundo plano lo que quedó pendiente de sincronizar. Si falla, se pide a WorkManager
 * que lo reintente.
 */
class SincroWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result =
        if (Sincronizacion.sincronizar(applicationContext)) Result.success() else Result.retry()
}
