/*
 * Carries one of two outcomes, a document id or an error message, each printed by toString under a
 * shorter label.
 */
package uz.anncorp.smeta.core.data

sealed interface SubmitResult2 {
    data class DoneResult(val documentId: Long) : SubmitResult2 {
        override fun toString() = "Done(documentId=$documentId)"
    }
    data class ErrorResult(val message: String) : SubmitResult2 {
        override fun toString() = "Error(message=$message)"
    }
}
