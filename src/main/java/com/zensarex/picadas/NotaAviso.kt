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

import java.util.Calendar
import java.util.concurrent.TimeUnit

// Avisos de notas: guarda qué nota tiene aviso y cuándo toca, y lo programa con WorkManager.
object NotaAviso {

    private const val NOMBRE = "picadas_avisos"
    private const val CANAL = "avisos-notas"
    private const val TRABAJO = "aviso-nota-"

    private fun prefs(c: Context) = c.getSharedPreferences(NOMBRE, Context.MODE_PRIVATE)

    /**
     * The contains check is needed because getLong returns the 0 default when the key is missing.
     * null means the note has no reminder.
     */
    fun cuando(c: Context, notaId: Long): Long? =
        if (prefs(c).contains(notaId.toString())) prefs(c).getLong(notaId.toString(), 0L) else null

    // Vuelve a programar los avisos guardados que aún no han pasado. Programarlo de
    // nuevo no duplica el aviso: el trabajo de cada nota se sustituye.
    fun reprogramarTodos(c: Context) {
        val ahora = System.currentTimeMillis()
        // Stored times that have already passed are left in place and not rescheduled. Keys that
        // are not numbers and values that are not Long are skipped.
        for ((clave, valor) in prefs(c).all) {
            val notaId = clave.toLongOrNull() ?: continue
            val cuando = valor as? Long ?: continue
            if (cuando > ahora) guardarYProgramar(c, notaId, cuando)
        }
    }

    // Programa el aviso de una nota. Devuelve false si la hora ya ha pasado.
    fun programar(c: Context, notaId: Long, cuandoMs: Long): Boolean {
        // A past time stores nothing and does not mark the note pending.
        if (cuandoMs <= System.currentTimeMillis()) return false
        guardarYProgramar(c, notaId, cuandoMs)
        Notas.marcarPendiente(c, notaId)
        return true
    }

    fun quitar(c: Context, notaId: Long) {
        quitarLocal(c, notaId)
        Notas.marcarPendiente(c, notaId)
    }

    // Aplica el aviso que trae el servidor, sin marcar la nota como pendiente.
    fun sincronizarDelServidor(c: Context, notaId: Long, ms: Long) {
        if (ms > System.currentTimeMillis()) {
            // Rescheduling happens only when the time changed, so identical server data does not
            // replace queued work. A past time from the server clears any local reminder.
            if (cuando(c, notaId) != ms) guardarYProgramar(c, notaId, ms)
        } else if (cuando(c, notaId) != null) quitarLocal(c, notaId)
    }

    // Guarda que la nota tiene aviso y programa el trabajo para la hora del aviso
    // menos la antelación de los ajustes.
    private fun guardarYProgramar(c: Context, notaId: Long, cuandoMs: Long) {
        prefs(c).edit().putLong(notaId.toString(), cuandoMs).apply()
        // For example, a reminder at 10:00 with 15 minutes' notice, checked at 9:50, gives -5 min,
        // which is clamped to 0 and fires at once.
        val delay = maxOf(0L, cuandoMs - Ajustes.antelacionMs(c) - System.currentTimeMillis())
        val trabajo = OneTimeWorkRequest.Builder(NotaAvisoWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setInputData(Data.Builder().putLong(CLAVE_ID, notaId).build())
            .build()
        // La misma nota no puede tener dos relojes: el nuevo sustituye al anterior.
        WorkManager.getInstance(c).enqueueUniqueWork(
            "$TRABAJO$notaId", ExistingWorkPolicy.REPLACE, trabajo
        )
    }

    // Quita el aviso solo en este teléfono, sin marcar la nota como pendiente.
    fun quitarLocal(c: Context, notaId: Long) {
        olvidar(c, notaId)
        WorkManager.getInstance(c).cancelUniqueWork("$TRABAJO$notaId")
    }

    private fun olvidar(c: Context, notaId: Long) {
        prefs(c).edit().remove(notaId.toString()).apply()
    }

    fun mostrar(c: Context, notaId: Long) {
        val cuando = cuando(c, notaId) ?: return   // ya no está: se le han quitado el aviso
        val nota = Notas.todas(c).firstOrNull { it.id == notaId } ?: return
        // The reminder is forgotten before the permission check, so it is consumed even when
        // notifications are not allowed.
        olvidar(c, notaId)
        if (!Recordatorio.notificacionesPermitidas(c)) return
        val nman = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nman.getNotificationChannel(CANAL) == null)
            nman.createNotificationChannel(NotificationChannel(CANAL, "Avisos de notas", NotificationManager.IMPORTANCE_HIGH))
        // Note 123456 gives request code 23456 and, below, notification id 28456.
        val abrir = PendingIntent.getActivity(c, (notaId % 100_000).toInt(),
            Intent(c, CalendarioPersonalActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val texto = nota.texto.ifBlank { "Tienes una nota con aviso" }
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, CANAL) else Notification.Builder(c)
        val titulo = if (Ajustes.antelacionMinutos(c) == 0) "Ahora: " + hora(cuando)
            else "En ${Ajustes.antelacionMinutos(c)} minutos: " + hora(cuando)
        val n = b.setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(abrir).setAutoCancel(true).build()
        nman.notify((notaId % 100_000).toInt() + 5000, n)
    }

    /**
     * Input key read by NotaAvisoWorker.
     */
    const val CLAVE_ID = "nota"
}

// La hora de ese día en el móvil.
fun instanteDia(clave: String, hora: Int, minuto: Int): Long =
    Calendar.getInstance().apply {
        set(clave.substring(0, 4).toInt(), clave.substring(4, 6).toInt() - 1,
            clave.substring(6, 8).toInt(), hora, minuto, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
