package uz.anncorp.smeta.stock

/** Ombor harakati turi. */
enum class MovementType {
    /**
     * buildMovementRequest sends every type except ISSUE as a receipt ("prixod").
     */
    RECEIVE,
    ISSUE,
    EDIT,
    BALANCE,
    UNKNOWN,
}
