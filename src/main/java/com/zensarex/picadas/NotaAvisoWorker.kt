package com.zensarex.picadas

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

// El aviso de una nota saltando en el móvil. Lo revisa el sistema aunque la app esté cerrada.
class NotaAvisoWorker(c: Context, p: WorkerParameters) : Worker(c, p) {
    override fun doWork(): Result {
        val id = inputData.getLong(NotaAviso.CLAVE_ID, -1L)
        // Missing input yields -1, so non-positive ids show nothing. It always succeeds, so the
        // work is never retried.
        if (id > 0) NotaAviso.mostrar(applicationContext, id)
        return Result.success()
    }
}
