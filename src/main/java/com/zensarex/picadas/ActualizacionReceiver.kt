/*
 * Handles the result broadcast that the package installer sends for a session committed with this
 * receiver's PendingIntent. A pending-user-action status opens the system confirmation screen
 * carried in the intent, success stays silent, and each failure status gets its own Spanish
 * message. Every failure message goes through avisar, which shows a long toast and also stores the
 * text in MainActivity.errorActualizacion.
 */
package com.zensarex.picadas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Recibe el resultado del instalador. Con `STATUS_PENDING_USER_ACTION` abre la pantalla de
 * confirmación del sistema; si la instalación falla, se lo cuenta al usuario.
 */
class ActualizacionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, which no specific branch matches, so
        // it ends in the generic else message.
        val estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (estado) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Pantalla de confirmación del sistema.
                val pantalla = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    // API 33 and later use the typed overload; older versions fall back to the
                    // deprecated untyped one.
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // If no confirmation intent came with the broadcast, nothing is opened and nothing
                // is reported.
                if (pantalla != null) {
                    // The receiver's context is not an activity, so starting one from it requires
                    // a new task.
                    pantalla.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(pantalla)
                    } catch (e: Exception) {
                        avisar(context, "No se ha podido abrir el instalador: ${e.message}")
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // Nada que contar.
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> avisar(
                context, "Actualización cancelada. Pulsa «Actualizar» para intentarlo otra vez."
            )
            PackageInstaller.STATUS_FAILURE_STORAGE -> avisar(
                context, "No hay espacio en el móvil para instalar la actualización."
            )
            // Both statuses get the same message about a different signing key.
            PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> avisar(
                context,
                "No se puede actualizar: la versión nueva está firmada con otra clave que la instalada. " +
                    "Sube tus datos, desinstala Picadas e instala la versión nueva desde servidor.example/picadas.php."
            )
            else -> {
                // When the installer sends no text, the raw status number is shown instead.
                val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                avisar(context, "No se ha podido instalar la actualización: " + (mensaje ?: "error $estado"))
            }
        }
    }

    private fun avisar(c: Context, texto: String) {
        Toast.makeText(c, texto, Toast.LENGTH_LONG).show()
        MainActivity.errorActualizacion = texto
    }
}
