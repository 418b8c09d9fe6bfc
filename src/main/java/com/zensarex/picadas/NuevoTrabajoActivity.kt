/*
 * Builds a form in code for writing a job description and attaching photos, then saves it through
 * Datos. When the intent carries an "id" that matches a stored trabajo, the form is prefilled and
 * saving updates that job; otherwise saving creates a new one. Photos come from the system picker:
 * elegirFotos starts it, onActivityResult hands the returned URIs to fotosElegidas, and each URI
 * is added both to the fotos list and as a thumbnail in fila, so the two stay in step. Saving
 * checks the text, writes the job, schedules a sync and closes the screen.
 */
package com.zensarex.picadas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/** Crea un trabajo nuevo o edita uno existente (si viene el id por intent). Elige fotos con el selector del sistema, que da acceso persistente. */
class NuevoTrabajoActivity : Activity() {

    /**
     * Request code sent to the picker and checked again in onActivityResult to recognise its
     * answer.
     */
    companion object { private const val PETICION_FOTOS = 1 }

    private lateinit var descripcion: EditText
    private lateinit var fila: LinearLayout
    /**
     * Kept in the order chosen; guardar saves a copy made with toList, so the saved job does not
     * share this list.
     */
    private val fotos = mutableListOf<String>()       // URIs en texto
    /**
     * Stays null both when no id arrives and when the id matches no stored job, so a stale id
     * opens an empty "Nuevo trabajo" form.
     */
    private var editando: Trabajo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Si llega un id por intent, estamos editando ese trabajo.
        val idEdit = intent.getLongExtra("id", -1L)
        // The -1 default means "no extra"; any id of 0 or more is looked up in the stored jobs.
        editando = if (idEdit >= 0) Datos.trabajos(this).firstOrNull { it.id == idEdit } else null

        val pad = dp(this, 16)
        val raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(FONDO)
        }
        raiz.addView(texto(this, if (editando != null) "Editar trabajo" else "Nuevo trabajo", 20f, TEXTO))

        descripcion = EditText(this).apply {
            hint = "Qué has hecho, con detalle"
            setHintTextColor(MUTE)
            setTextColor(TEXTO)
            minLines = 6
            gravity = Gravity.TOP
            background = fondo(this@NuevoTrabajoActivity, TARJETA, 12)
            setPadding(dp(this@NuevoTrabajoActivity, 12), dp(this@NuevoTrabajoActivity, 12),
                dp(this@NuevoTrabajoActivity, 12), dp(this@NuevoTrabajoActivity, 12))
        }
        raiz.addView(descripcion, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(this@NuevoTrabajoActivity, 12) })

        raiz.addView(crearBoton(this, "Añadir fotos", LINEA) { elegirFotos(PETICION_FOTOS) }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(this@NuevoTrabajoActivity, 12) })

        // Must exist before the prefill below, because agregarMiniatura adds its views to fila.
        fila = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        raiz.addView(HorizontalScrollView(this).apply { addView(fila) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@NuevoTrabajoActivity, 10) })

        // Si editamos, precargar datos y fotos.
        editando?.let { t ->
            descripcion.setText(t.texto)
            t.fotos.forEach { u -> fotos.add(u); agregarMiniatura(Uri.parse(u)) }
        }

        raiz.addView(crearBoton(this, if (editando != null) "Guardar cambios" else "Guardar trabajo", VERDE) { guardar() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@NuevoTrabajoActivity, 16) })

        // Cancelar: cierra sin guardar nada.
        raiz.addView(crearBoton(this, "Cancelar", TARJETA) { finish() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(this@NuevoTrabajoActivity, 8) })

        setContentView(ScrollView(this).apply { setBackgroundColor(FONDO); addView(raiz) })
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or any other request code adds nothing; choosing the same photo again
        // adds it a second time.
        if (requestCode == PETICION_FOTOS && resultCode == Activity.RESULT_OK && data != null) {
            fotosElegidas(data).forEach { uri ->
                fotos.add(uri.toString())
                agregarMiniatura(uri)
            }
        }
    }

    /**
     * Each thumbnail is a centre-cropped 96 dp square with a 6 dp gap on its right.
     */
    private fun agregarMiniatura(uri: Uri) {
        fila.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageURI(uri)
            layoutParams = LinearLayout.LayoutParams(dp(this@NuevoTrabajoActivity, 96), dp(this@NuevoTrabajoActivity, 96))
                .apply { rightMargin = dp(this@NuevoTrabajoActivity, 6) }
        })
    }

    private fun guardar() {
        val texto = descripcion.text.toString().trim()
        // Text made only of spaces trims to empty and is rejected, and the screen stays open.
        if (texto.isEmpty()) {
            Toast.makeText(this, "Escribe una descripción", Toast.LENGTH_SHORT).show()
            return
        }
        // Local copy so the null check applies to a stable value.
        val ed = editando
        if (ed != null) {
            // Editar: conserva id y fecha; cambia texto y fotos.
            Datos.actualizarTrabajo(this, Trabajo(ed.id, ed.cuando, texto, fotos.toList()))
        } else {
            // A new job uses the current time in milliseconds as both its id and its date.
            val ahora = System.currentTimeMillis()
            Datos.anadirTrabajo(this, Trabajo(id = ahora, cuando = ahora, texto = texto, fotos = fotos.toList()))
        }
        // Runs after either branch, so edits and new jobs are both queued for sync before the
        // screen closes.
        Sincronizacion.programar(this)
        finish()
    }
}

/** Abre el selector de fotos del sistema; la respuesta llega con `peticion`. */
fun Activity.elegirFotos(peticion: Int) {
    // OPEN_DOCUMENT returns URIs that can be given lasting read permission, which fotosElegidas
    // requests.
    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = "image/*"
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The answer arrives in the activity's onActivityResult with peticion as its requestCode.
    startActivityForResult(i, peticion)
}

/** Las fotos que devuelve el selector, con su permiso de lectura guardado si se puede. */
fun Activity.fotosElegidas(data: Intent): List<Uri> {
    val uris = mutableListOf<Uri>()
    // Varias fotos llegan en `clipData`; si no hay, se toma la única de `data`.
    data.clipData?.let { cd -> for (i in 0 until cd.itemCount) uris.add(cd.getItemAt(i).uri) }
    // A single pick can arrive only in data instead of clipData; if both are missing, the list
    // stays empty.
    if (uris.isEmpty()) data.data?.let { uris.add(it) }
    uris.forEach { uri ->
        try {
            // Lasting permission lets the saved URI strings still be read later; if it is refused,
            // the URI is still returned without it.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {}
    }
    return uris
}
