/*
 * CalendarioActivity is the work calendar: a month of day cells, Monday first, moved with ‹ and ›.
 * Days with punches or works are filled green, today orange. Tapping a day shows its punches, the
 * worked stretches and breaks of Jornada.resumen, the total and the day's works with thumbnails; a
 * work opens NuevoTrabajoActivity to edit it, and its Borrar button deletes it after a
 * confirmation. Month and detail are repainted in onResume, so edits show on return.
 *
 * Colour getters pick a dark or light value from Tema.oscuro on each call; claveDia turns epoch
 * millis into a local yyyyMMdd key, and limitesDia turns such a key back into that day's local
 * start and next-midnight bounds.
 */
package com.zensarex.picadas

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Calendario laboral: un mes de días y, debajo, el detalle del día elegido.
class CalendarioActivity : Activity() {

    private lateinit var etiquetaMes: TextView
    private lateinit var rejilla: LinearLayout
    private lateinit var detalle: LinearLayout
    // Día 1 a medianoche, como en el registro, para que sumar un mes nunca se salga del mes.
    private val mes = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    private var dia = claveDia(System.currentTimeMillis())   // día elegido (AAAAMMDD)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.cargar(this)
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(24))
            setBackgroundColor(FONDO)
        }
        montarMes(raiz, "Calendario laboral", mes) { pintarMes() }.let { etiquetaMes = it.first; rejilla = it.second }
        detalle = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(detalle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(16) })

        setContentView(ScrollView(this).apply { setBackgroundColor(FONDO); addView(raiz) })
    }

    override fun onResume() {
        super.onResume()
        // Also runs on return from NuevoTrabajoActivity, so an edited work shows at once.
        refrescar()
    }

    private fun refrescar() {
        pintarMes()
        pintarDetalle()
    }

    private fun pintarMes() {
        val conDatos = (Datos.picadas(this).map { claveDia(it.cuando) } +
            Datos.trabajos(this).map { claveDia(it.cuando) }).toSet()
        val hoy = claveDia(System.currentTimeMillis())
        pintarSemanas(rejilla, etiquetaMes, mes, 44) { n, clave ->
            val relleno = when {
                clave == hoy -> getColorNaranja()
                clave in conDatos -> getColorVerde()
                else -> null
            }
            TextView(this).apply {
                text = "$n"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(if (relleno != null) getBLANCO() else TEXTO)
                // El día elegido lleva un borde.
                background = fondo(relleno ?: FONDO, 8).apply {
                    if (clave == dia) setStroke(dp(2), TEXTO)
                }
                setOnClickListener { dia = clave; refrescar() }
            }
        }
    }

    private fun pintarDetalle() {
        detalle.removeAllViews()
        val (desde, hasta) = limitesDia(dia)
        val picadas = Datos.picadas(this)
        val delDia = picadas.filter { it.cuando in desde until hasta }.sortedBy { it.cuando }
        val trabajos = Datos.trabajos(this).filter { it.cuando in desde until hasta }
            .sortedBy { it.cuando }
        val r = Jornada.resumen(picadas, desde, hasta, System.currentTimeMillis())

        detalle.addView(texto(BorrarDia.fechaLarga(dia).replaceFirstChar { it.uppercase() },
            17f, TEXTO))
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(getColorVerdeSuave(), 12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        if (delDia.isEmpty()) caja.addView(texto("Sin fichajes", 14f, MUTE))
        for (p in delDia)
            caja.addView(texto((if (p.entrada) "Entrada  " else "Salida  ") + hora(p.cuando), 15f, TEXTO))
        for (t in r.trabajos)
            caja.addView(texto("Trabajado ${hora(t.inicio)} – ${hora(t.fin)} · ${hm(t.duracion)}", 14f, TEXTO))
        for (t in r.descansos)
            caja.addView(texto("Descanso ${hora(t.inicio)} – ${hora(t.fin)} · ${hm(t.duracion)}", 14f, MUTE))
        r.abiertaDesde?.let { caja.addView(texto("Jornada abierta desde ${hora(it)}", 14f, TEXTO)) }
        caja.addView(texto("Total: ${hm(r.trabajadoMs)}", 16f, TEXTO).apply { setPadding(0, dp(6), 0, 0) })
        detalle.addView(caja, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

        detalle.addView(texto(if (trabajos.isEmpty()) "Sin trabajos" else "Trabajos", 16f, TEXTO),
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(16) })
        for (t in trabajos)
            detalle.addView(tarjeta(t), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

        detalle.addView(crearBoton("Borrar día") {
            BorrarDia.empezar(this, "laboral", dia,
                "${delDia.size} fichajes y ${trabajos.size} trabajos") { refrescar() }
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(20) })
    }

    // Un trabajo: hora, texto, miniaturas y su botón de borrar. Tocarlo abre la edición.
    private fun tarjeta(t: Trabajo): LinearLayout {
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(TARJETA, 12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        caja.addView(texto(hora(t.cuando), 13f, MUTE))
        caja.addView(texto(t.texto, 15f, TEXTO))
        if (t.fotos.isNotEmpty()) {
            val fila = LinearLayout(this)
            // A photo that can no longer be read is left out.
            for (f in t.fotos) miniatura(f, dp(72))?.let { b ->
                fila.addView(ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageBitmap(b)
                }, LinearLayout.LayoutParams(dp(72), dp(72)).apply { rightMargin = dp(6) })
            }
            caja.addView(HorizontalScrollView(this).apply { addView(fila) },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        }
        caja.addView(crearBoton("Borrar", LINEA) { confirmarBorrar(t) },
            LinearLayout.LayoutParams(WRAP, WRAP).apply { topMargin = dp(8); gravity = Gravity.END })
        caja.setOnClickListener {
            startActivity(Intent(this, NuevoTrabajoActivity::class.java).putExtra("id", t.id))
        }
        return caja
    }

    private fun confirmarBorrar(t: Trabajo) {
        AlertDialog.Builder(this)
            .setMessage("¿Borrar este trabajo? No se puede deshacer.")
            .setPositiveButton("Borrar") { _, _ ->
                // eliminarTrabajo also queues "t:<id>" so the deletion reaches the server.
                Datos.eliminarTrabajo(this, t.id)
                Sincronizacion.programar(this)
                refrescar()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}

/**
 * Lo común de los dos calendarios: el título, el selector ‹ mes › (que llama a pintar tras mover el
 * mes), las letras de la semana y la rejilla. Devuelve la etiqueta del mes y la rejilla.
 */
fun Activity.montarMes(raiz: LinearLayout, titulo: String, mes: Calendar,
                       pintar: () -> Unit): Pair<TextView, LinearLayout> {
    raiz.addView(texto(titulo, 20f, TEXTO))
    val selector = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
    selector.addView(crearBoton("‹", LINEA) { mes.add(Calendar.MONTH, -1); pintar() },
        LinearLayout.LayoutParams(dp(56), WRAP))
    val etiqueta = texto("", 17f, TEXTO).apply { gravity = Gravity.CENTER }
    selector.addView(etiqueta, LinearLayout.LayoutParams(0, WRAP, 1f))
    selector.addView(crearBoton("›", LINEA) { mes.add(Calendar.MONTH, 1); pintar() },
        LinearLayout.LayoutParams(dp(56), WRAP))
    raiz.addView(selector, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })

    val cabecera = LinearLayout(this)
    for (l in Aviso.LETRAS)
        cabecera.addView(texto(l, 13f, MUTE).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(0, WRAP, 1f))
    raiz.addView(cabecera, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

    val rejilla = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    raiz.addView(rejilla, LinearLayout.LayoutParams(MATCH, WRAP))
    return etiqueta to rejilla
}

/**
 * Pone el nombre del mes y sus semanas, lunes primero; celda(n, clave) da la vista de cada día.
 */
fun Activity.pintarSemanas(rejilla: LinearLayout, etiqueta: TextView, mes: Calendar, altoDp: Int,
                           celda: (Int, String) -> View) {
    etiqueta.text = SimpleDateFormat("MMMM yyyy", Locale("es", "ES")).format(mes.time)
    rejilla.removeAllViews()
    // Calendar numbers Sunday 1 and Monday 2, so (+5) % 7 gives the empty cells before day 1
    // in a week that starts on Monday.
    val hueco = (mes.get(Calendar.DAY_OF_WEEK) + 5) % 7
    val dias = mes.getActualMaximum(Calendar.DAY_OF_MONTH)
    val c = mes.clone() as Calendar
    var fila = LinearLayout(this)
    // Whole weeks: the last row is padded with empty cells up to 7.
    for (i in 0 until (hueco + dias + 6) / 7 * 7) {
        if (i % 7 == 0) {
            fila = LinearLayout(this)
            rejilla.addView(fila, LinearLayout.LayoutParams(MATCH, WRAP))
        }
        val n = i - hueco + 1
        val vista = if (n in 1..dias) {
            c.set(Calendar.DAY_OF_MONTH, n)
            celda(n, claveDia(c.timeInMillis))
        } else View(this)
        fila.addView(vista, LinearLayout.LayoutParams(0, dp(altoDp), 1f).apply {
            setMargins(dp(2), dp(2), dp(2), dp(2))
        })
    }
}

fun getColorVerde(): Int { if (Tema.oscuro) return 0xFF6FCB94.toInt(); return 0xFF2F6F4F.toInt() }

fun getColorVerdeSuave(): Int { if (Tema.oscuro) return 0xFF1F3B2C.toInt(); return 0xFFC8E6D2.toInt() }

fun getColorNaranja(): Int { if (Tema.oscuro) return 0xFFE07A3F.toInt(); return 0xFFB9531A.toInt() }

fun limitesDia(clave: String): Pair<Long, Long> {
    val c = Calendar.getInstance()
    c.set(
        clave.substring(0, 4).toInt(),
        clave.substring(4, 6).toInt() - 1,
        clave.substring(6, 8).toInt(),
        0, 0, 0
    )
    c.set(Calendar.MILLISECOND, 0)
    val ini = c.timeInMillis
    // Adding a calendar day instead of 24 hours keeps the end correct on daylight-saving days.
    c.add(Calendar.DAY_OF_MONTH, 1)
    val fin = c.timeInMillis
    return ini to fin
}

fun claveDia(ms: Long): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms))

fun getBLANCO(): Int = 0xFFFFFFFF.toInt()
