/*
 * Plain profile value: ism and email are required, telefon and til may be null.
 */
package uz.anncorp.smeta.model

data class Profile(
    val ism: String,
    val email: String,
    val telefon: String?,
    val til: String?,
)
