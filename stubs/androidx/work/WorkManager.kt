// Stand-in for the androidx.work library (WorkManager), which no registry here serves.
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs work requests on background threads of this process, one piece of work per unique name.
 * Everything lives in memory: queued work is lost when the process dies.
 */
class WorkManager private constructor(private val app: Context) {
    private val porNombre = HashMap<String, Tarea>()

    fun enqueueUniqueWork(nombre: String, politica: ExistingWorkPolicy, pedido: OneTimeWorkRequest) {
        synchronized(this) {
            // KEEP drops the new request while the old one is still queued or running.
            if (politica == ExistingWorkPolicy.KEEP && porNombre.containsKey(nombre)) return
            porNombre.remove(nombre)?.cancelar()
            Tarea(nombre, pedido).also { porNombre[nombre] = it }.programar(pedido.initialDelayMs)
        }
    }

    fun cancelUniqueWork(nombre: String) {
        synchronized(this) { porNombre.remove(nombre)?.cancelar() }
    }

    private fun hayRed(): Boolean {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val red = cm.activeNetwork ?: return false
        val capacidades = cm.getNetworkCapabilities(red) ?: return false
        return capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private inner class Tarea(val nombre: String, val pedido: OneTimeWorkRequest) {
        private var cancelada = false // guarded by the manager's lock
        private var futuro: ScheduledFuture<*>? = null

        fun programar(ms: Long) {
            synchronized(this@WorkManager) {
                if (!cancelada) futuro = hilos.schedule({ correr() }, ms, TimeUnit.MILLISECONDS)
            }
        }

        // Called with the manager's lock held. Work already inside doWork() finishes, but it is
        // neither retried nor does it free the name (which may belong to a newer request by then).
        fun cancelar() {
            cancelada = true
            futuro?.cancel(false)
        }

        private fun correr() {
            if (synchronized(this@WorkManager) { cancelada }) return
            if (pedido.constraints.requiredNetworkType == NetworkType.CONNECTED && !hayRed()) {
                programar(ESPERA_RED_MS)
                return
            }
            // An exception (also while building the worker) counts as a failure and ends the work.
            val resultado = try {
                pedido.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(app, WorkerParameters(pedido.inputData))
                    .doWork()
            } catch (e: Throwable) {
                null
            }
            if (resultado is ListenableWorker.Result.Retry) {
                programar(REINTENTO_MS)
                return
            }
            synchronized(this@WorkManager) { if (porNombre[nombre] === this) porNombre.remove(nombre) }
        }
    }

    companion object {
        private const val ESPERA_RED_MS = 5_000L
        private const val REINTENTO_MS = 30_000L
        private val managers = HashMap<Context, WorkManager>()

        private val hilos = ScheduledThreadPoolExecutor(2) { r ->
            Thread(r, "WorkManager").apply { isDaemon = true }
        }.apply { removeOnCancelPolicy = true }

        /** One manager per application context. */
        @JvmStatic
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext ?: context
            return synchronized(managers) { managers.getOrPut(app) { WorkManager(app) } }
        }
    }
}
