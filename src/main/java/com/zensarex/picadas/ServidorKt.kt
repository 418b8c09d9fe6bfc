package com.zensarex.picadas

import android.app.Activity
import android.content.Intent

/** Cierra la sesión en este móvil y devuelve al inicio de sesión. */
fun Activity.volverAEntrar() {
    // The token is cleared first so later calls go without Authorization. finish() drops this
    // screen from the back stack.
    Servidor.guardarToken(this, null)
    startActivity(Intent(this, LoginActivity::class.java)); finish()
}
