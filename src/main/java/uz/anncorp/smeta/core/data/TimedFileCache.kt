package uz.anncorp.smeta.core.data

import java.io.File
import java.security.MessageDigest

/**
 * A cache of timestamped entries, one file per **user → key**:
 * `baseDir/u<userId>/<sha256(key).take(32)>.bin` holding `cipher(timestamp + "\n" + value)`. A key exists
 * only while younger than [ttlMillis] (3 days by default) — [load] treats anything older as a
 * miss. Switching users re-roots the cache ([selectUser]). Keys hash into fixed-length hex filenames to
 * stay filesystem-safe; the original key is not kept.
 */
class TimedFileCache(
    private val baseDir: File,
    private val cipher: ByteCodec,
    private val ttlMillis: Long = 3L * 24 * 3600 * 1000,
) {
    private var currentDir: File = File(baseDir, "anon")

    /** Re-root the cache at the given user's directory (create it if needed). */
    @Synchronized
    fun selectUser(userId: Long) {
        currentDir = File(baseDir, "u$userId").also { it.mkdirs() }
    }

    /** Store [value] under [key], stamping it with [now] (epoch ms). Overwrites any previous entry. */
    @Synchronized
    fun store(key: String, value: String, now: Long = System.currentTimeMillis()) {
        // Write failures are swallowed; the caller only sees them as a later miss.
        runCatching {
            currentDir.mkdirs()
            keyFile(key).writeBytes(cipher.encode("$now\n$value".toByteArray(Charsets.UTF_8)))
        }
    }

    /**
     * Load the timestamp and value stored under [key] if the entry exists and is younger than [ttlMillis]
     * relative to [now]; null otherwise (missing, expired or unreadable — the file is then deleted).
     */
    @Synchronized
    fun load(key: String, now: Long = System.currentTimeMillis()): Pair<Long, String>? {
        val file = keyFile(key)
        if (!file.exists()) return null
        return try {
            val plain = cipher.decode(file.readBytes()).toString(Charsets.UTF_8)
            // Only the first newline splits stamp from value, so the value may itself contain
            // newlines. With no newline, indexOf gives -1 and substring throws, which lands in the
            // catch.
            val newline = plain.indexOf('\n')
            val timestamp = plain.substring(0, newline).toLong()
            // An age exactly equal to ttlMillis still loads, and a stamp later than now gives a
            // negative age and also loads.
            if (now - timestamp > ttlMillis) {
                file.delete()
                null
            } else {
                timestamp to plain.substring(newline + 1)
            }
        } catch (e: Exception) {
            // Any decode or parse failure drops the file, so the next load is a plain miss instead
            // of the same failure again.
            file.delete()
            null
        }
    }

    /** Wipe every user's cache, leaving the cache immediately usable at `anon/`. */
    @Synchronized
    fun clear() {
        baseDir.deleteRecursively()
        baseDir.mkdirs()
        // This resets to anon even after selectUser, so selectUser must run again to re-root at a
        // user.
        currentDir = File(baseDir, "anon")
    }

    private fun keyFile(key: String): File =
        File(currentDir, hashKey(key).take(32) + ".bin")

    private fun hashKey(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
