// Stand-in for the androidx.work library (WorkManager), which no registry here serves.
package androidx.work

/** Immutable key/value input handed to a worker. */
class Data private constructor(private val valores: Map<String, Any>) {
    fun getInt(clave: String, porDefecto: Int): Int = valores[clave] as? Int ?: porDefecto
    fun getLong(clave: String, porDefecto: Long): Long = valores[clave] as? Long ?: porDefecto

    class Builder {
        private val valores = HashMap<String, Any>()
        fun putInt(clave: String, valor: Int): Builder = apply { valores[clave] = valor }
        fun putLong(clave: String, valor: Long): Builder = apply { valores[clave] = valor }
        fun build(): Data = Data(HashMap(valores))
    }

    companion object {
        val EMPTY = Data(emptyMap())
    }
}

/** What a worker receives besides its context; public so tests can build a worker themselves. */
class WorkerParameters(val inputData: Data)
