// Stand-in for the androidx.work library (WorkManager), which no registry here serves.
package androidx.work

import java.util.concurrent.TimeUnit

/** A request to run one worker class once (plus any retries). */
class OneTimeWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val initialDelayMs: Long,
    val inputData: Data,
    val constraints: Constraints,
) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var delayMs = 0L
        private var datos = Data.EMPTY
        private var restricciones = Constraints.NONE

        fun setInitialDelay(duracion: Long, unidad: TimeUnit): Builder = apply { delayMs = unidad.toMillis(duracion) }
        fun setInputData(datos: Data): Builder = apply { this.datos = datos }
        fun setConstraints(restricciones: Constraints): Builder = apply { this.restricciones = restricciones }
        fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, delayMs, datos, restricciones)
    }
}

/** Kotlin shortcut: `OneTimeWorkRequestBuilder<MiWorker>()`. */
inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder(): OneTimeWorkRequest.Builder =
    OneTimeWorkRequest.Builder(W::class.java)
