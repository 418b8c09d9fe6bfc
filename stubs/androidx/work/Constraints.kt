// Stand-in for the androidx.work library (WorkManager), which no registry here serves.
package androidx.work

enum class NetworkType { NOT_REQUIRED, CONNECTED }

/** What to do when work with the same unique name is already queued or running. */
enum class ExistingWorkPolicy { KEEP, REPLACE }

/** Conditions checked before the work runs; only the network one exists here. */
class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var red = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(tipo: NetworkType): Builder = apply { red = tipo }
        fun build(): Constraints = Constraints(red)
    }

    companion object {
        val NONE = Constraints(NetworkType.NOT_REQUIRED)
    }
}
