/*
 * Schedules a reminder that fires once the break length from Ajustes has passed and shows it as a
 * notification. programar queues a single WorkManager job under a fixed unique name, and cancelar
 * removes it by that same name. When the job runs, AvisoDescansoWorker calls mostrar, which first
 * checks that notifications are allowed. mostrar then makes sure the channel exists and posts a
 * notification that opens MainActivity.
 */
package com.zensarex.picadas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

/**
 * Aviso de descanso largo: pasado el tiempo de descanso de los ajustes,
 * si sigues fuera del trabajo, una notificación te avisa de que, si estás
 * trabajando, debes fichar la entrada.
 */
object AvisoDescanso {

    private const val TRABAJO = "aviso-descanso-largo"
    private const val CANAL = "fichaje"
    private const val NOTIFICACION = 2001

    /**
     * REPLACE under the unique name means that calling this again drops any pending request and
     * restarts the countdown from now, so only one break reminder is waiting at a time.
     */
    fun programar(c: Context) {
        val pedido = OneTimeWorkRequest.Builder(AvisoDescansoWorker::class.java)
            .setInitialDelay(Ajustes.descansoMs(c), TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(c).enqueueUniqueWork(TRABAJO, ExistingWorkPolicy.REPLACE, pedido)
    }

    fun cancelar(c: Context) {
        WorkManager.getInstance(c).cancelUniqueWork(TRABAJO)
    }

    /** Lo llama el trabajo programado cuando sigues fuera. */
    fun mostrar(c: Context) {
        if (!Recordatorio.notificacionesPermitidas(c)) return
        val aviso = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on Android O and later, and only when it is missing; older
        // versions have no channels and use the builder without a channel id below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            aviso.getNotificationChannel(CANAL) == null
        ) {
            aviso.createNotificationChannel(
                NotificationChannel(CANAL, "Recordatorio para fichar", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val abrir = PendingIntent.getActivity(
            c, NOTIFICACION, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The break length is read again at display time, so if the setting changed after
        // scheduling, the title shows the new value rather than the time actually waited.
        val titulo = "Llevas ${hm(Ajustes.descansoMs(c))} fuera"
        val texto = "Si sigues trabajando, ficha la entrada. Si has terminado la jornada, no hace falta hacer nada."
        @Suppress("DEPRECATION")
        val avisoTrabajo = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(c, CANAL)
        } else {
            Notification.Builder(c)
        })
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(Notification.BigTextStyle().bigText(texto))
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        // Because the id is fixed, a new reminder replaces one still on screen instead of
        // stacking.
        aviso.notify(NOTIFICACION, avisoTrabajo)
    }
}
