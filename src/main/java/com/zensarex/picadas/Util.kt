/*
 * Builds themed TextViews, EditTexts and Buttons with rounded backgrounds, decodes downsampled
 * thumbnails from a URI string, and formats times and dates. The theme colors are getters that
 * read Tema.oscuro on every access, so views built after a theme change get the new palette, while
 * views already built keep their colors. Each Context extension has a @JvmName static twin that
 * takes the Context first and only forwards the call.
 */
package com.zensarex.picadas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

val FONDO get() = if (Tema.oscuro) 0xFF12171B.toInt() else 0xFFFFFFFF.toInt()
val TARJETA get() = if (Tema.oscuro) 0xFF1B2228.toInt() else 0xFFF1F7F4.toInt()
val LINEA get() = if (Tema.oscuro) 0xFF2D363E.toInt() else 0xFFD8E6DE.toInt()
val TEXTO get() = if (Tema.oscuro) 0xFFE8ECEF.toInt() else 0xFF14201B.toInt()
val MUTE get() = if (Tema.oscuro) 0xFFB3BCC3.toInt() else 0xFF5B6F66.toInt()
/**
 * These two colors stay the same in both themes.
 */
val NARANJA = 0xFFB9531A.toInt()
val VERDE = 0xFF2F6F4F.toInt()

/**
 * The pixel value is truncated, not rounded: 3 dp at density 1.5 gives 4.5, which becomes 4.
 */
fun Context.dp(n: Int) = (n * resources.displayMetrics.density).toInt()

/* Formas estáticas de las extensiones, como las llaman algunas pantallas: dp(c, 16). */
@JvmName("dpDe")
fun dp(c: Context, n: Int) = c.dp(n)

/**
 * A new GradientDrawable is made on each call, so views never share one drawable's state.
 */
fun Context.fondo(color: Int, radioDp: Int = 12) = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radioDp).toFloat()
}

@JvmName("fondoDe")
fun fondo(c: Context, color: Int, radioDp: Int = 12) = c.fondo(color, radioDp)

fun Context.texto(valor: String, tamano: Float = 14f, color: Int = 0xFF1B2A2A.toInt()) =
    TextView(this).apply { text = valor; textSize = tamano; setTextColor(color) }

@JvmName("textoDe")
fun texto(c: Context, valor: String, tamano: Float = 14f, color: Int = 0xFF1B2A2A.toInt()) =
    c.texto(valor, tamano, color)

fun Context.campo(pista: String, secreto: Boolean = false) = EditText(this).apply {
    hint = pista; setHintTextColor(MUTE); setTextColor(TEXTO); background = fondo(TARJETA)
    setPadding(dp(12), dp(12), dp(12), dp(12))
    // The password variation masks the typed text. Without it the field takes plain single-class
    // text.
    inputType = if (secreto) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    else InputType.TYPE_CLASS_TEXT
}

@JvmName("campoDe")
fun campo(c: Context, pista: String, clave: Boolean = false) = c.campo(pista, clave)

fun Context.crearBoton(etiqueta: String, color: Int = NARANJA, accion: () -> Unit) =
    Button(this).apply {
        text = etiqueta; isAllCaps = false
        // Dark text is used only when the color equals the current LINEA or TARJETA value. Any
        // other background gets white text.
        setTextColor(if (color == LINEA || color == TARJETA) TEXTO else 0xFFFFFFFF.toInt())
        background = fondo(color); setOnClickListener { accion() }
    }

@JvmName("crearBotonDe")
fun crearBoton(c: Context, etiqueta: String, color: Int = NARANJA, accion: () -> Unit) =
    c.crearBoton(etiqueta, color, accion)

// Lee solo los límites (sin decodificar) y muestrea a potencia de dos para no gastar memoria.
fun Context.miniatura(uri: String, lado: Int): Bitmap? {
    val u = Uri.parse(uri)
    val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try { contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, opt) } }
    catch (e: Exception) { return null }
    // If the stream was null or the bounds could not be read, the width is not positive and there
    // is no image to decode.
    if (opt.outWidth <= 0) return null
    return try {
        var muestra = 1
        // The sample size doubles while both halved sides stay at least lado. For a 4000x3000
        // image with lado 500, it goes 1, 2, 4, then stops because 3000/8 = 375 < 500.
        while (opt.outWidth / (muestra * 2) >= lado && opt.outHeight / (muestra * 2) >= lado) muestra *= 2
        val dec = BitmapFactory.Options().apply { inSampleSize = muestra }
        // The stream is opened again because the bounds pass already read and closed the first
        // one.
        contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it, null, dec) }
    } catch (e: Exception) { null }
}

/**
 * Hours do not wrap at 24. For example, 3_723_000 ms becomes "1:02:03".
 */
fun hms(ms: Long): String {
    val h = ms / 3_600_000
    val m = (ms / 60_000) % 60
    val s = (ms / 1000) % 60
    return "%d:%02d:%02d".format(h, m, s)
}

/**
 * Seconds are dropped by truncation, so 5_399_000 ms gives "1 h 29 min".
 */
fun hm(ms: Long): String {
    val h = ms / 3_600_000
    val m = (ms / 60_000) % 60
    return "%d h %02d min".format(h, m)
}

/**
 * fecha always uses Spanish names, while hora uses the device locale. Both build a new formatter
 * on each call.
 */
fun fecha(ms: Long) = SimpleDateFormat("EEE d MMM · HH:mm", Locale("es", "ES")).format(Date(ms))
fun hora(ms: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

// Centra el texto de todos los TextView del árbol de vistas.
fun centrarTextos(v: View) {
    (v as? TextView)?.textAlignment = View.TEXT_ALIGNMENT_CENTER
    // The walk is depth-first over every descendant. Buttons are TextViews too, so their labels
    // are centered as well.
    if (v is ViewGroup) for (i in 0 until v.childCount) centrarTextos(v.getChildAt(i))
}
