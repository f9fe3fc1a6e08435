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

    /** Имена уже лежащих файлов. */
    fun listNames(): Set<String>

    /**
     * folderId is nullable, so a store can be opened without a folder.
     */
    fun open(context: String, folderId: Long?)

    fun close(context: String)
}
