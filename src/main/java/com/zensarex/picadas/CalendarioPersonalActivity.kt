/*
 * CalendarioPersonalActivity is the personal calendar of notes: a month of day cells, Monday first,
 * moved with ‹ and ›; a day with notes is filled light blue with its count under the number, today
 * is filled blue. Tapping a day lists its notes with thumbnails and reminder time, each with
 * buttons to set or remove the reminder and to delete the note. Under the list, a fixed form adds
 * a note with photos to the chosen day. NotaAviso's notification opens this screen.
 *
 * Blue colour getters, two following Tema.oscuro and two fixed, plus claveDiaPersonal, which
 * formats epoch millis as a local yyyyMMdd key exactly as claveDia does.
 */
package com.zensarex.picadas

import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Calendario personal: un mes de días, las notas del día elegido y el formulario de nota nueva.
class CalendarioPersonalActivity : Activity() {

    companion object { private const val PETICION_FOTOS = 1 }

    private lateinit var etiquetaMes: TextView
    private lateinit var rejilla: LinearLayout
    private lateinit var detalle: LinearLayout
    private lateinit var campoNota: EditText
    private lateinit var filaFotos: LinearLayout
    private val fotos = mutableListOf<String>()       // fotos de la nota nueva, URIs en texto
    // Día 1 a medianoche, para que sumar un mes nunca se salga del mes.
    private val mes = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    private var dia = claveDiaPersonal(System.currentTimeMillis())   // día elegido (AAAAMMDD)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.cargar(this)
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(24))
            setBackgroundColor(FONDO)
        }
        montarMes(raiz, "Calendario personal", mes) { pintarMes() }.let { etiquetaMes = it.first; rejilla = it.second }
        detalle = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        raiz.addView(detalle, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(16) })

        // The form is built once and never repainted, so the draft text and photos survive the
        // round trip to the photo picker and a change of day.
        raiz.addView(texto("Nueva nota", 16f, TEXTO),
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(20) })
        campoNota = campo("Escribe la nota").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            gravity = Gravity.TOP
        }
        raiz.addView(campoNota, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        raiz.addView(crearBoton("Añadir fotos", LINEA) { elegirFotos(PETICION_FOTOS) },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        filaFotos = LinearLayout(this)
        raiz.addView(HorizontalScrollView(this).apply { addView(filaFotos) },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        raiz.addView(crearBoton("Guardar nota", VERDE) { guardar() },
            LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })

        setContentView(ScrollView(this).apply { setBackgroundColor(FONDO); addView(raiz) })
    }

    override fun onResume() {
        super.onResume()
        refrescar()
    }

    private fun refrescar() {
        pintarMes()
        pintarDetalle()
    }

    private fun pintarMes() {
        val cuentas = Notas.contarPorDia(this)
        val hoy = claveDiaPersonal(System.currentTimeMillis())
        pintarSemanas(rejilla, etiquetaMes, mes, 48) { n, clave ->
            val celda = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            val cuenta = cuentas[clave] ?: 0
            val tinta = when {
                clave == hoy -> getBLANCO_NOTAS()
                cuenta > 0 -> getAZUL_TEXTO()
                else -> TEXTO
            }
            celda.background = fondo(when {
                clave == hoy -> getAZUL()
                cuenta > 0 -> getAZUL_SUAVE()
                else -> FONDO
            }, 8).apply { if (clave == dia) setStroke(dp(2), TEXTO) }
            val elegir = View.OnClickListener { dia = clave; refrescar() }
            celda.setOnClickListener(elegir)
            celda.addView(texto("$n", 15f, tinta).apply {
                gravity = Gravity.CENTER
                setOnClickListener(elegir)
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            // The count reads "2 notas", never a bare number that could pass for a day.
            if (cuenta > 0) celda.addView(texto(if (cuenta == 1) "1 nota" else "$cuenta notas",
                10f, tinta).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(MATCH, WRAP))
            celda
        }
    }

    private fun pintarDetalle() {
        detalle.removeAllViews()
        val notas = Notas.delDia(this, dia)
        detalle.addView(texto(BorrarDia.fechaLarga(dia).replaceFirstChar { it.uppercase() },
            17f, TEXTO))
        if (notas.isEmpty()) detalle.addView(texto("Sin notas", 14f, MUTE))
        for (n in notas)
            detalle.addView(tarjeta(n), LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        detalle.addView(crearBoton("Borrar día") {
            BorrarDia.empezar(this, "personal", dia, "${notas.size} notas") { refrescar() }
        }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(12) })
    }

    // Una nota: texto, miniaturas, hora del aviso y sus botones.
    private fun tarjeta(n: Nota): LinearLayout {
        val caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = fondo(TARJETA, 12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        caja.addView(texto(n.texto, 15f, TEXTO))
        if (n.fotos.isNotEmpty()) {
            val fila = LinearLayout(this)
            n.fotos.forEach { ponerMiniatura(fila, it) }
            caja.addView(HorizontalScrollView(this).apply { addView(fila) },
                LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        }
        val aviso = NotaAviso.cuando(this, n.id)
        if (aviso != null) caja.addView(texto("Aviso: " + hora(aviso), 14f, getAZUL_TEXTO()))
        val botones = LinearLayout(this)
        botones.addView(crearBoton(if (aviso == null) "Poner aviso" else "Cambiar aviso", LINEA) {
            elegirHora(n)
        }, LinearLayout.LayoutParams(0, WRAP, 1f))
        if (aviso != null) botones.addView(crearBoton("Quitar aviso", LINEA) {
            NotaAviso.quitar(this, n.id)
            Sincronizacion.programar(this)
            refrescar()
        }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = dp(6) })
        botones.addView(crearBoton("Borrar", LINEA) { confirmarBorrar(n) },
            LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = dp(6) })
        caja.addView(botones, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(8) })
        return caja
    }

    // A photo that can no longer be read is left out.
    private fun ponerMiniatura(fila: LinearLayout, uri: String) {
        val b = miniatura(uri, dp(72)) ?: return
        fila.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(b)
        }, LinearLayout.LayoutParams(dp(72), dp(72)).apply { rightMargin = dp(6) })
    }

    private fun elegirHora(n: Nota) {
        val ahora = Calendar.getInstance()
        TimePickerDialog(this, { _, h, m ->
            // The reminder goes on the note's own day, whatever day is chosen by then.
            if (NotaAviso.programar(this, n.id, instanteDia(n.dia, h, m))) {
                Sincronizacion.programar(this)
                refrescar()
            } else {
                Toast.makeText(this, "Esa hora ya ha pasado", Toast.LENGTH_SHORT).show()
            }
        }, ahora.get(Calendar.HOUR_OF_DAY), ahora.get(Calendar.MINUTE), true).show()
    }

    private fun confirmarBorrar(n: Nota) {
        AlertDialog.Builder(this)
            .setMessage("¿Borrar esta nota? No se puede deshacer.")
            .setPositiveButton("Borrar") { _, _ ->
                // eliminar also removes the reminder and queues "n:<id>" for the server.
                Notas.eliminar(this, n.id)
                Sincronizacion.programar(this)
                refrescar()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PETICION_FOTOS || resultCode != Activity.RESULT_OK || data == null) return
        // Same picker as NuevoTrabajoActivity, with the read grant persisted.
        for (uri in fotosElegidas(data)) {
            fotos.add(uri.toString())
            ponerMiniatura(filaFotos, uri.toString())
        }
    }

    private fun guardar() {
        val escrito = campoNota.text.toString().trim()
        if (escrito.isEmpty()) {
            Toast.makeText(this, "Escribe el texto de la nota", Toast.LENGTH_SHORT).show()
            return
        }
        Notas.anadir(this, dia, escrito, fotos.toList())
        campoNota.setText("")
        fotos.clear()
        filaFotos.removeAllViews()
        Sincronizacion.programar(this)
        refrescar()
    }
}

fun getAZUL_TEXTO(): Int { if (Tema.oscuro) return 0xFF9DB4F0.toInt(); return 0xFF3B5BA9.toInt() }

fun getAZUL_SUAVE(): Int { if (Tema.oscuro) return 0xFF1E2A44.toInt(); return 0xFFD6E0F5.toInt() }

fun claveDiaPersonal(ms: Long): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ms))

fun getAZUL(): Int = 0xFF3B5BA9.toInt()

fun getBLANCO_NOTAS(): Int = 0xFFFFFFFF.toInt()
