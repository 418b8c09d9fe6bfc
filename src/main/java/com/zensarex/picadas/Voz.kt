package com.zensarex.picadas

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Habla un texto y espera a que termine, bloqueando el hilo que llama.
 * Idioma español (o el del sistema si no está disponible) y atributos de audio de notificación.
 */
object Voz {
    fun decir(c: Context, texto: String) {
        if (texto.isBlank()) return
        // One latch waits for engine init and the other for the end of the utterance.
        val lista = CountDownLatch(1)
        val fin = CountDownLatch(1)
        var ok = false
        val tts = TextToSpeech(c.applicationContext) { status ->
            ok = status == TextToSpeech.SUCCESS
            lista.countDown()
        }
        try {
            // Gives up after 10 s or a failed init. The finally block still shuts the engine down.
            if (!lista.await(10, TimeUnit.SECONDS) || !ok) return
            val r = tts.setLanguage(Locale("es", "ES"))
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.getDefault())
            }
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) { fin.countDown() }
                @Deprecated("Deprecated in Java")
                override fun onError(id: String?) { fin.countDown() }
            })
            val id = "aviso"
            // Only waits when the utterance was queued. QUEUE_FLUSH drops anything pending.
            if (tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.SUCCESS) {
                // Waits at most 30 s. On timeout it carries on and shuts the engine down, which
                // may cut the speech off.
                fin.await(30, TimeUnit.SECONDS)
            }
        } catch (_: Exception) {
            // Sin motor de voz funcional: el aviso se omite.
        } finally {
            try { tts.shutdown() } catch (_: Exception) {}
        }
    }
}
