package uz.anncorp.smeta.core.data

import java.io.File
import kotlinx.serialization.json.Json

/**
 * Holds the single device credential, stored encrypted on disk through the
 * injected codec. A file that cannot be read or decoded is removed in [load].
 */
class CredentialStore(
    private val file: File,
    private val codec: ByteCodec,
    private val json: Json,
) {
    @Volatile
    private var cached: DeviceCredential? = null

    @Volatile
    private var loaded = false

    @Synchronized
    fun load(): DeviceCredential? {
        // The loaded flag marks a finished load even when the result is null, so a missing or
        // broken file is not read again on each call.
        if (loaded) return cached
        cached = try {
            if (!file.exists()) {
                null
            } else {
                json.decodeFromString(
                    DeviceCredential.serializer(),
                    String(codec.decode(file.readBytes()), Charsets.UTF_8)
                )
            }
        } catch (e: Exception) {
            // Any read or decode failure deletes the file, so later loads see no credential
            // instead of failing again.
            file.delete()
            null
        }
        loaded = true
        return cached
    }

    @Synchronized
    fun save(credential: DeviceCredential) {
        val blob = codec.encode(
            json.encodeToString(DeviceCredential.serializer(), credential).toByteArray(Charsets.UTF_8)
        )
        file.parentFile?.mkdirs()
        // Write to a temp file first, then move it over the real one.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(blob)
        // If renaming over the existing file fails, the old file is deleted and the rename
        // retried. check throws IllegalStateException if that fails too.
        if (!tmp.renameTo(file)) {
            file.delete()
            check(tmp.renameTo(file)) { "token file rename failed" }
        }
        // The cache is updated only after the file is in place.
        cached = credential
        loaded = true
    }

    @Synchronized
    fun clear() {
        file.delete()
        cached = null
        loaded = true
    }

    fun token(): String? = load()?.token
}
