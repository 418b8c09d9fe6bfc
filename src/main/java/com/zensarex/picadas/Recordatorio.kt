package com.zensarex.picadas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Recordatorios para registrar la entrada: varios avisos, cada uno con su propio trabajo
 * programado en WorkManager para la próxima hora indicada.
 */
object Recordatorio {
    private const val CLAVE = "recordatorios"

    const val MAXIMO = 10

    // Trabajo del antiguo aviso único; se cancela al guardar la lista.
    private const val TRABAJO_ANTIGUO = "recordatorio-fichaje"
    private const val TRABAJO = "recordatorio-fichaje-"
    private const val NOTIFICACION_BASE = 1000
    private const val CANAL = "fichaje"

    // Al subir este valor, revisar() vuelve a programar todos los avisos una vez.
    private const val VERSION_PROGRAMACION = 21
    const val CLAVE_ID = "id"
    const val CLAVE_CUANDO = "cuando"

    private fun prefs(c: Context) =
        c.getSharedPreferences("picadas", Context.MODE_PRIVATE)

    private fun nombreTrabajo(id: Int) = TRABAJO + id
    private fun nombreTrabajoDia(id: Int) = "recordatorio-fichaje-dia-$id"

    /** Avisos guardados. Migra el aviso único de versiones anteriores. */
    fun todos(c: Context): List<Aviso> {
        val p = prefs(c)
        // Once a saved list exists, the single-aviso keys are never read again.
        p.getString(CLAVE, null)?.let { return parsear(it) }
        if (!p.contains("recordatorio_activo")) return emptyList()
        val migrados = listOf(
            Aviso(
                id = 1,
                hora = p.getInt("recordatorio_hora", 8),
                minuto = p.getInt("recordatorio_minuto", 0),
                activo = p.getBoolean("recordatorio_activo", false),
            ),
        )
        // The migrated list is stored, so this branch runs only once.
        p.edit().putString(CLAVE, aTexto(migrados)).apply()
        return migrados
    }

    /** Guarda la lista, cancela los trabajos de avisos que ya no existen y reprograma el resto. */
    fun guardarTodos(c: Context, lista: List<Aviso>) {
        val trabajos = WorkManager.getInstance(c)
        // Cancela el trabajo del antiguo aviso único.
        trabajos.cancelUniqueWork(TRABAJO_ANTIGUO)
        // The old list is read before it is overwritten, so ids that were dropped can still be
        // found below.
        val anteriores = todos(c)
        prefs(c).edit().putString(CLAVE, aTexto(lista)).apply()

        anteriores
            .filter { viejo -> lista.none { it.id == viejo.id } }
            .forEach {
                trabajos.cancelUniqueWork(nombreTrabajo(it.id))
                trabajos.cancelUniqueWork(nombreTrabajoDia(it.id))
            }
        lista.forEach { programar(c, it) }
    }

    /** Indica si la app puede mostrar notificaciones. */
    fun notificacionesPermitidas(c: Context): Boolean =
        (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .areNotificationsEnabled()

    /** Próximo instante, posterior a `desde`, en que toca el aviso. */
    fun proximaVez(a: Aviso, desde: Long = System.currentTimeMillis()): Long =
        Calendar.getInstance().run {
            timeInMillis = desde
            set(Calendar.HOUR_OF_DAY, a.hora)
            set(Calendar.MINUTE, a.minuto)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Si esa hora ya pasó, empezamos mañana.
            if (timeInMillis <= desde) add(Calendar.DATE, 1)
            timeInMillis
        }

    /**
     * Programa (o reprograma) el trabajo del aviso para su próxima hora; si el aviso no está
     * activo, cancela su trabajo.
     */
    fun programar(c: Context, a: Aviso, desde: Long = System.currentTimeMillis()) {
        val trabajos = WorkManager.getInstance(c)
        trabajos.cancelUniqueWork(nombreTrabajo(a.id))
        if (!a.activo) {
            trabajos.cancelUniqueWork(nombreTrabajoDia(a.id))
            return
        }
        val ahora = System.currentTimeMillis()
        // The start is raised to the current time so `cuando` is never in the past and the delay
        // stays positive. For example, at 09:30 an aviso set for 08:00 gets tomorrow's 08:00, a
        // delay of 22.5 hours.
        val cuando = proximaVez(a, desde.coerceAtLeast(ahora))
        val solicitud = OneTimeWorkRequest.Builder(RecordatorioWorker::class.java)
            .setInitialDelay(cuando - ahora, TimeUnit.MILLISECONDS)
            .setInputData(
                Data.Builder()
                    .putInt(CLAVE_ID, a.id)
                    .putLong(CLAVE_CUANDO, cuando)
                    .build(),
            )
            .build()
        // REPLACE means calling this again for the same aviso swaps out its pending request
        // instead of adding a second one.
        trabajos.enqueueUniqueWork(
            nombreTrabajoDia(a.id),
            ExistingWorkPolicy.REPLACE,
            solicitud,
        )
    }

    /** Reprograma todos los avisos una sola vez por versión de programación. */
    fun revisar(c: Context) {
        val p = prefs(c)
        // Avisos are reprogrammed only when the stored version is lower than VERSION_PROGRAMACION.
        if (p.getInt("programacion", 0) >= VERSION_PROGRAMACION) return
        todos(c).forEach { programar(c, it) }
        // The version is saved after programming, so an interrupted run repeats next time.
        p.edit().putInt("programacion", VERSION_PROGRAMACION).apply()
    }

    /** Muestra la notificación del aviso indicado, con su mensaje. */
    fun mostrar(c: Context, id: Int, texto: String = "Recuerda registrar tu entrada en Picadas.") {
        // When notifications are disabled, nothing is shown and no error is raised.
        if (!notificacionesPermitidas(c)) return
        val manager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a notification needs a channel. The channel is created only if it does
        // not exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.getNotificationChannel(CANAL) == null
        ) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CANAL,
                    "Recordatorio para fichar",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        // Using the aviso id as the request code gives each aviso its own PendingIntent.
        val abrir = PendingIntent.getActivity(
            c,
            id,
            Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notificacion = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(c, CANAL) else Notification.Builder(c))
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Hora de fichar")
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        // Each aviso gets its own notification id, so one does not replace another. Aviso 3 uses
        // 1003.
        manager.notify(NOTIFICACION_BASE + id, notificacion)
    }

    /** Siguiente id libre para un aviso nuevo. */
    fun nuevoId(lista: List<Aviso>): Int = (lista.maxOfOrNull { it.id } ?: 0) + 1

    private fun aTexto(lista: List<Aviso>): String = JSONArray().apply {
        lista.forEach {
            put(
                JSONObject()
                    .put("id", it.id)
                    .put("hora", it.hora)
                    .put("minuto", it.minuto)
                    .put("activo", it.activo)
                    .put("mensaje", it.mensaje)
                    .put("dias", it.dias)
                    .put("voz", it.voz),
            )
        }
    }.toString()

    /**
     * One malformed entry anywhere makes the whole list come back empty.
     */
    private fun parsear(texto: String): List<Aviso> = try {
        val array = JSONArray(texto)
        (0 until array.length()).map { indice ->
            val o = array.getJSONObject(indice)
            // El mensaje, los días y la voz no son obligatorios: los avisos guardados antes de
            // que existieran reciben un mensaje vacío, los días por defecto y sin voz.
            Aviso(
                id = o.getInt("id"),
                hora = o.getInt("hora"),
                minuto = o.getInt("minuto"),
                activo = o.getBoolean("activo"),
                mensaje = o.optString("mensaje", ""),
                dias = o.optInt("dias", Aviso.LABORABLES),
                voz = o.optBoolean("voz", false),
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}
