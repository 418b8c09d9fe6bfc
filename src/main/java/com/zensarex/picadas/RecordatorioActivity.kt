package com.zensarex.picadas

import android.app.Activity
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

/** Fondo de los botones: el mismo color que las líneas. */
private val FONDO_BOTON = LINEA

/**
 * Avisos para fichar la entrada y ajustes de descanso y antelación.
 * Los avisos se editan en la lista de la pantalla y solo se guardan con "Guardar"; los ajustes
 * se guardan en el servidor con "Guardar ajustes".
 */
class RecordatorioActivity : Activity() {

    /** Copia editable de los avisos guardados; Aviso es inmutable, así que se cambia con copy(). */
    private val avisos = ArrayList<Aviso>()
    private lateinit var lista: LinearLayout
    private lateinit var sinPermiso: TextView
    private lateinit var filaDescanso: LinearLayout
    private lateinit var filaAntelacion: LinearLayout
    private lateinit var estadoAjustes: TextView
    private var descanso = 0
    private var antelacion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tema.cargar(this)
        avisos.addAll(Recordatorio.todos(this))
        descanso = Ajustes.descansoMinutos(this)
        antelacion = Ajustes.antelacionMinutos(this)

        val main = LinearLayout(this)
        main.orientation = LinearLayout.VERTICAL
        main.setPadding(dp(16), dp(16), dp(16), dp(24))
        main.setBackgroundColor(FONDO)

        main.addView(texto("Avisos para fichar", 20f, TEXTO))
        sinPermiso = texto("Las notificaciones de Picadas están desactivadas: los avisos no se " +
            "verán hasta que las permitas en los ajustes del móvil.", 14f, NARANJA)
        main.addView(sinPermiso, arriba(8))

        lista = LinearLayout(this)
        lista.orientation = LinearLayout.VERTICAL
        main.addView(lista, arriba(0))

        main.addView(crearBoton("Añadir aviso", FONDO_BOTON) { anadir() }, arriba(12))
        main.addView(crearBoton("Guardar", FONDO_BOTON) {
            Recordatorio.guardarTodos(this, avisos.toList())
            Toast.makeText(this, "Avisos guardados", Toast.LENGTH_SHORT).show()
        }, arriba(8))

        // Ajustes: una fila de botones por ajuste; el elegido se pinta en verde.
        main.addView(texto("Ajustes", 20f, TEXTO), arriba(28))
        main.addView(texto("Descanso largo: aviso si sigues fuera pasado este tiempo", 14f, MUTE),
            arriba(8))
        filaDescanso = filaOpciones(Ajustes.opcionesDescanso, " min") {
            descanso = it; marcarFila(filaDescanso, it)
        }
        main.addView(filaDescanso, arriba(6))
        main.addView(texto("Antelación de los avisos de las notas", 14f, MUTE), arriba(12))
        filaAntelacion = filaOpciones(Ajustes.opcionesAntelacion, " min antes") {
            antelacion = it; marcarFila(filaAntelacion, it)
        }
        main.addView(filaAntelacion, arriba(6))
        marcarFila(filaDescanso, descanso)
        marcarFila(filaAntelacion, antelacion)

        main.addView(crearBoton("Guardar ajustes", FONDO_BOTON) { guardarAjustes() }, arriba(12))
        estadoAjustes = texto("", 14f, MUTE)
        main.addView(estadoAjustes, arriba(8))

        setContentView(ScrollView(this).apply {
            setBackgroundColor(FONDO)
            addView(main)
        })
        pintarAvisos()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the warning goes away after allowing notifications in the
        // system settings and coming back.
        sinPermiso.visibility =
            if (Recordatorio.notificacionesPermitidas(this)) View.GONE else View.VISIBLE
    }

    private fun anadir() {
        if (avisos.size >= Recordatorio.MAXIMO) {
            Toast.makeText(this, "Como mucho puedes tener ${Recordatorio.MAXIMO} avisos.",
                Toast.LENGTH_SHORT).show()
            return
        }
        // A new aviso starts active at 08:00, Monday to Friday (the default of Aviso).
        avisos.add(Aviso(id = Recordatorio.nuevoId(avisos), hora = 8, minuto = 0, activo = true))
        pintarAvisos()
    }

    /** Cambia el aviso con ese id (por id, no por posición, para que borrar no descoloque). */
    private fun cambiar(id: Int, f: (Aviso) -> Aviso) {
        val i = avisos.indexOfFirst { it.id == id }
        if (i >= 0) avisos[i] = f(avisos[i])
    }

    // Only adding and deleting redraw the list; the other controls change the aviso in place, so
    // a message being typed is never lost.
    private fun pintarAvisos() {
        lista.removeAllViews()
        if (avisos.isEmpty()) lista.addView(texto("No hay avisos.", 14f, MUTE), arriba(10))
        avisos.forEach { lista.addView(tarjeta(it), arriba(10)) }
    }

    private fun tarjeta(a: Aviso): LinearLayout {
        val caja = LinearLayout(this)
        caja.orientation = LinearLayout.VERTICAL
        caja.background = fondo(TARJETA, 14)
        caja.setPadding(dp(14), dp(12), dp(14), dp(12))

        // Hora y activo.
        val fila = LinearLayout(this)
        fila.gravity = Gravity.CENTER_VERTICAL
        val botonHora = crearBoton(horaMinuto(a.hora, a.minuto), FONDO_BOTON) {}
        botonHora.setOnClickListener {
            val actual = avisos.first { it.id == a.id }
            TimePickerDialog(this, { _, h, m ->
                cambiar(a.id) { it.copy(hora = h, minuto = m) }
                botonHora.text = horaMinuto(h, m)
            }, actual.hora, actual.minuto, true).show()
        }
        fila.addView(botonHora)
        val activo = Switch(this)
        activo.text = "Activo"
        activo.setTextColor(TEXTO)
        activo.isChecked = a.activo
        activo.setOnCheckedChangeListener { _, si -> cambiar(a.id) { it.copy(activo = si) } }
        fila.addView(activo, LinearLayout.LayoutParams(0, WRAP, 1f).apply { leftMargin = dp(16) })
        caja.addView(fila)

        // Días: un botón por letra que cambia su bit (el bit 0 es el lunes).
        val textoDias = texto(Aviso.textoDias(a.dias), 13f, MUTE)
        val dias = LinearLayout(this)
        Aviso.LETRAS.forEachIndexed { i, letra ->
            val b = ToggleButton(this)
            b.textOn = letra; b.textOff = letra
            b.isChecked = a.dias and (1 shl i) != 0
            b.minWidth = 0; b.minimumWidth = 0
            marcar(b, b.isChecked)
            b.setOnCheckedChangeListener { _, si ->
                marcar(b, si)
                cambiar(a.id) { it.copy(dias = it.dias xor (1 shl i)) }
                textoDias.text = Aviso.textoDias(avisos.first { it.id == a.id }.dias)
            }
            dias.addView(b, LinearLayout.LayoutParams(0, WRAP, 1f).apply { rightMargin = dp(4) })
        }
        caja.addView(dias, arriba(10))
        caja.addView(textoDias, arriba(4))

        val mensaje = campo("Mensaje (vacío: el de siempre)")
        mensaje.setText(a.mensaje)
        // The watcher goes on after setText, so filling the field does not count as an edit.
        mensaje.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                cambiar(a.id) { it.copy(mensaje = s.toString()) }
            }
            override fun beforeTextChanged(s: CharSequence?, i: Int, n: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, n: Int, d: Int) {}
        })
        caja.addView(mensaje, arriba(10))

        val voz = CheckBox(this)
        voz.text = "Leerlo en voz alta"
        voz.setTextColor(TEXTO)
        voz.isChecked = a.voz
        voz.setOnCheckedChangeListener { _, si -> cambiar(a.id) { it.copy(voz = si) } }
        caja.addView(voz, arriba(6))

        caja.addView(crearBoton("Borrar aviso", FONDO_BOTON) {
            avisos.removeAll { it.id == a.id }
            pintarAvisos()
        }, arriba(6))
        return caja
    }

    /** Una fila de botones, uno por opción; cada botón lleva su valor en el tag. */
    private fun filaOpciones(valores: List<Int>, sufijo: String, elegir: (Int) -> Unit) =
        LinearLayout(this).apply {
            valores.forEach { v ->
                val b = crearBoton("$v$sufijo", FONDO_BOTON) { elegir(v) }
                b.tag = v
                b.textSize = 12f
                b.minWidth = 0; b.minimumWidth = 0
                b.setPadding(dp(2), dp(6), dp(2), dp(6))
                addView(b, LinearLayout.LayoutParams(0, WRAP, 1f).apply { rightMargin = dp(4) })
            }
        }

    private fun marcarFila(fila: LinearLayout, valor: Int) {
        for (i in 0 until fila.childCount) {
            val b = fila.getChildAt(i) as Button
            marcar(b, b.tag == valor)
        }
    }

    private fun marcar(b: Button, si: Boolean) {
        b.background = fondo(if (si) VERDE else FONDO_BOTON)
        b.setTextColor(if (si) 0xFFFFFFFF.toInt() else TEXTO)
    }

    private fun guardarAjustes() {
        estadoAjustes.text = "Guardando…"
        val d = descanso
        val an = antelacion
        Thread {
            val error = Ajustes.guardar(this, d, an)
            runOnUiThread {
                estadoAjustes.text = error ?: "Ajustes guardados."
                // Si el servidor no los acepta, se vuelve a mostrar lo que sigue guardado.
                if (error != null) {
                    descanso = Ajustes.descansoMinutos(this)
                    antelacion = Ajustes.antelacionMinutos(this)
                    marcarFila(filaDescanso, descanso)
                    marcarFila(filaAntelacion, antelacion)
                }
            }
        }.start()
    }

    private fun horaMinuto(h: Int, m: Int) = "%02d:%02d".format(h, m)

    private fun arriba(margen: Int) = LinearLayout.LayoutParams(MATCH, WRAP).apply {
        topMargin = dp(margen)
    }
}
