// Stand-in for the androidx.work library (WorkManager), which no registry here serves.
package androidx.work

import android.content.Context

/** A piece of background work. WorkManager builds it by reflection with (Context, WorkerParameters). */
abstract class ListenableWorker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext ?: context
    val inputData: Data = params.inputData

    /** Runs on a background thread; tests may call it directly to run the work synchronously. */
    abstract fun doWork(): Result

    /** How the work ended: success ends it, retry runs it again after a back-off. */
    sealed class Result {
        internal object Success : Result()
        internal object Retry : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
        }
    }
}

/** Synchronous worker: doWork() is called on one of WorkManager's background threads. */
abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params)
