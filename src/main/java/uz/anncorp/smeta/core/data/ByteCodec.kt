/*
 * Declares a reversible byte transform: encode and decode each take and return a raw byte array.
 */
package uz.anncorp.smeta.core.data

/** Bayt massivlarini ikki yo'nalishda o'giradi. */
interface ByteCodec {
    fun encode(bytes: ByteArray): ByteArray
    fun decode(bytes: ByteArray): ByteArray
}
