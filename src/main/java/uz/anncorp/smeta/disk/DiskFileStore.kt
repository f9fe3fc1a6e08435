package uz.anncorp.smeta.disk

/** Хранилище файлов диска. */
interface DiskFileStore {
    /** Записывает файл в диск. */
    fun upload(
        name: String,
        mime: String,
        bytes: ByteArray,
        replace: Boolean,
    )

    /** Имена модулей, которые можно открыть по имени. */
    fun listNames(): Set<String>

    /**
     * objectId is null when the context is a web path.
     */
    fun open(context: String, objectId: Long?)

    fun close(context: String)
}
