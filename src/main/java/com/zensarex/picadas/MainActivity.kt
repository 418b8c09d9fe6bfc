package com.zensarex.picadas

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * A top-level private constant, visible only within this file.
 */
private const val PETICION_OPCIONES = 10

/** Jornada de ocho horas: el anillo se llena del todo al llegar a ellas. */
private const val JORNADA_MS = 8 * 3_600_000L

/**
 * Pantalla principal: fichar entrada y salida, el anillo con lo trabajado hoy, nuevo trabajo, el
 * estado de la sincronización y, si hay una versión nueva publicada, la oferta de actualizar.
 */
class MainActivity : Activity() {

    companion object {
        /** Lo deja ActualizacionReceiver cuando la instalación falla; se enseña al volver aquí. */
        var errorActualizacion: String? = null
    }

    private val ui = Handler(Looper.getMainLooper())

    // Both are replaced on every construir(); the ring is null while the update offer is shown.
    private var anillo: RingView? = null
    private var aviso: TextView? = null

    // Texto de la descarga; sobrevive a las reconstrucciones de la pantalla.
    private var estado = ""
    private var descargando = false

    // Repaints the ring once a second; posted in onResume and removed in onPause.
    private val tic = object : Runnable {
        override fun run() { pintarAnillo(); ui.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.cargar(this)
        // Sin sesión no hay nada que enseñar: a la pantalla de entrar.
        if (Servidor.token(this) == null) { volverAEntrar(); return }
        Recordatorio.revisar(this)
        Sincronizacion.programar(this)
        // From Android 13 notifications need a runtime permission; below that they are granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        construir()
        // comprobar is silent on failure, so the screen is simply rebuilt with whatever it stored.
        Thread {
            Actualizacion.comprobar(this)
            runOnUiThread { if (!isFinishing) construir() }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        errorActualizacion?.let { errorActualizacion = null; mensaje(it) }
        ui.post(tic)
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(tic)
    }

    /** Monta toda la pantalla con los colores del tema actual y los datos de ahora. */
    private fun construir() {
        val c = this
        val raiz = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(16), dp(16), dp(16), dp(24))
        }
        if (Actualizacion.bloqueada(c)) {
            // The update offer takes the place of the ring and the clock button.
            anillo = null
            raiz.addView(texto("Hay una versión nueva de Picadas", 20f, TEXTO))
            raiz.addView(texto("Publicada: " + Actualizacion.versionPublicada(c) +
                "\nInstalada: " + Actualizacion.versionActual(c), 16f, TEXTO), lp(12))
            raiz.addView(texto("Actualiza para seguir fichando.", 14f, MUTE), lp(8))
            raiz.addView(crearBoton("Actualizar", VERDE) { actualizar() }, lp(16))
            aviso = texto(estado, 14f, MUTE).also { raiz.addView(it, lp(12)) }
        } else {
            Actualizacion.limpiar(c)
            aviso = null
            val dentro = Datos.estaDentro(c)
            anillo = RingView(c).also {
                raiz.addView(it, LinearLayout.LayoutParams(dp(240), dp(240)).apply { topMargin = dp(8) })
            }
            pintarAnillo()
            raiz.addView(crearBoton(if (dentro) "Fichar salida" else "Fichar entrada",
                if (dentro) NARANJA else VERDE) { fichar(!dentro) }, lp(20))
        }
        raiz.addView(crearBoton("Nuevo trabajo", LINEA) {
            startActivityForResult(Intent(c, NuevoTrabajoActivity::class.java), PETICION_OPCIONES)
        }, lp(12))

        // Estado de la sincronización.
        val ultima = Datos.ultimaSincronizacion(c)
        var sincro = "Pendientes de subir: " + Sincronizacion.pendientesTotal(c) + "\n" +
            (if (ultima > 0) "Última sincronización: " + fecha(ultima) else "Todavía no se ha sincronizado")
        val rechazados = Datos.rechazados(c)
        if (rechazados > 0) sincro += "\nRechazados por el servidor: $rechazados"
        raiz.addView(LinearLayout(c).apply {
            background = fondo(TARJETA)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            addView(texto(sincro, 13f, MUTE))
        }, lp(24))

        centrarTextos(raiz)
        setContentView(ScrollView(c).apply { setBackgroundColor(FONDO); isFillViewport = true; addView(raiz) })
    }

    private fun lp(margen: Int) = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(margen) }

    private fun pintarAnillo() {
        val a = anillo ?: return
        val ms = Datos.milisHoy(this)
        val ultima = Datos.picadas(this).lastOrNull()
        a.poner(ms.toFloat() / JORNADA_MS, hms(ms),
            if (ultima?.entrada == true) "Dentro desde " + hora(ultima.cuando) else "Fuera")
    }

    private fun fichar(entrada: Boolean) {
        Datos.anadirPicada(this, entrada, System.currentTimeMillis())
        Sincronizacion.programar(this)
        // Rebuilt so the button flips and the pending count follows.
        construir()
    }

    private fun actualizar() {
        if (!Actualizacion.puedeInstalar(this)) {
            // Android 8 and later: the user grants "install unknown apps" to this app by hand.
            avisar("Permite a Picadas instalar aplicaciones y vuelve a pulsar «Actualizar».")
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            return
        }
        // Un segundo toque mientras baja no empieza otra descarga.
        if (descargando) return
        descargando = true
        avisar("Descargando la versión nueva…")
        Thread {
            val error = try {
                Actualizacion.descargarEInstalar(this) { p ->
                    // -1 means the server gave no size, so no percentage is shown.
                    runOnUiThread { avisar(if (p >= 0) "Descargando la versión nueva… $p %" else "Descargando la versión nueva…") }
                }
                null
            } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread {
                descargando = false
                // On success the system installer takes over; its outcome arrives through
                // ActualizacionReceiver.
                avisar(if (error == null) "Descarga completa. Confirma la instalación."
                else "No se ha podido actualizar: $error")
            }
        }.start()
    }

    private fun avisar(t: String) { estado = t; aviso?.text = t }

    private fun mensaje(t: String) {
        AlertDialog.Builder(this).setMessage(t).setPositiveButton("Cerrar", null).show()
    }

    /* ---- Opciones ---- */

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        fun opcion(id: Int, titulo: String, icono: Int) {
            menu.add(Menu.NONE, id, id, titulo).setIcon(icono).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        opcion(1, "Mi cuenta", R.drawable.ic_opc_cuenta)
        opcion(2, "Calendario laboral", R.drawable.ic_opc_laboral)
        opcion(3, "Calendario personal", R.drawable.ic_opc_personal)
        opcion(4, "Avisos", R.drawable.ic_opc_recordatorio)
        opcion(5, "Registro de jornada", R.drawable.ic_opc_registro)
        // Ofrece el tema contrario al actual.
        if (Tema.oscuro) opcion(6, "Tema claro", R.drawable.ic_opc_tema_claro)
        else opcion(6, "Tema oscuro", R.drawable.ic_opc_tema_oscuro)
        opcion(7, "Soporte", R.drawable.ic_opc_soporte)
        opcion(8, "Salir", R.drawable.ic_opc_salir)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> abrir(CuentaActivity::class.java)
            2 -> abrir(CalendarioActivity::class.java)
            3 -> abrir(CalendarioPersonalActivity::class.java)
            4 -> abrir(RecordatorioActivity::class.java)
            5 -> abrir(RegistroActivity::class.java)
            6 -> { Tema.cambiar(this); refrescar() }
            7 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/picadas.php")))
            8 -> salir()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun abrir(pantalla: Class<out Activity>) =
        startActivityForResult(Intent(this, pantalla), PETICION_OPCIONES)

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any return counts, whatever the result code: the other screen may have changed data.
        if (requestCode == PETICION_OPCIONES) refrescar()
    }

    // Rebuilding the views and the menu is enough for the colours to follow Tema.oscuro.
    private fun refrescar() {
        construir()
        invalidateOptionsMenu()
    }

    /** The server's answer is ignored: the session is closed here either way. */
    private fun salir() {
        Thread {
            try { Servidor.llamar(this, "salir", JSONObject()) } catch (_: Exception) { }
            runOnUiThread { volverAEntrar() }
        }.start()
    }
}
