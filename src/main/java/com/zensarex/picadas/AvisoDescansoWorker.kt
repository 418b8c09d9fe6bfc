package com.zensarex.picadas

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Lo programa AvisoDescanso: avisa si sigues sin fichar la entrada.
 * Si ya estás dentro, no avisa.
 */
class AvisoDescansoWorker(c: Context, p: WorkerParameters) : Worker(c, p) {

    override fun doWork(): Result {
        val c = applicationContext
        // State is checked when the delay ends. The worker always reports success, so nothing is
        // retried even when no notification is shown.
        if (!Datos.estaDentro(c)) AvisoDescanso.mostrar(c)
        return Result.success()
    }
}
