package com.zensarex.picadas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Arranque de la app bajo Robolectric (no es una prueba: surefire no la recoge salvo con
 * -Dtest=Arranque). Abre MainActivity contra el servidor de picadas.servidor, sigue a la pantalla
 * a la que pasa (LoginActivity sin sesión), imprime sus textos y guarda su imagen en
 * target/arranque.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test
    fun arrancar() {
        var pantalla: android.app.Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val siguiente: Intent? = shadowOf(pantalla).nextStartedActivity
        if (siguiente != null) {
            val clase = Class.forName(siguiente.component!!.className).asSubclass(android.app.Activity::class.java)
            pantalla = Robolectric.buildActivity(clase, siguiente).setup().get()
        }
        esperar { true }
        println("Pantalla: " + pantalla.javaClass.simpleName)
        textos(pantalla).filter { it.isNotBlank() }.forEach { println("  " + it) }
        val raiz: View = pantalla.window.decorView
        raiz.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        raiz.layout(0, 0, 1080, 1920)
        val imagen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagen))
        File("target/arranque.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Imagen: target/arranque.png")
    }
}
