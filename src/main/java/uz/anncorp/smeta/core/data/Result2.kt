/*
 * A payload-free outcome: either Success or Failure carrying an ErrorCode.
 */
package uz.anncorp.smeta.core.data

sealed interface Result2 {
    data object Success : Result2
    data class Failure(val error: ErrorCode) : Result2
}
