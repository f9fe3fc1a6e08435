package uz.anncorp.smeta.core.validation

/** Bitta qiymatli, muddati o'tadigan kesh. */
class ExpiringCache(
    private val clock: () -> Long,
) {
    @Volatile
    private var value: String? = null

    @Volatile
    private var expiresAt: Long = 0

    /** Muddat o'tmagan bo'lsa saqlangan qiymat, aks holda null. */
    fun getIfFresh(): String? {
        val v = value ?: return null
        // Fresh only strictly before expiresAt; at that exact time the value counts as expired.
        return if (clock() < expiresAt) v else null
    }

    /** [value] ni [ttlMillis] davomida saqlaydi (masalan, step-up tasdiq imzosi). */
    fun put(value: String, ttlMillis: Long) {
        expiresAt = clock() + ttlMillis
        this.value = value
    }

    companion object
}
