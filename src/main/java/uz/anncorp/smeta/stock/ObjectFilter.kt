package uz.anncorp.smeta.stock

/** Barcha obyektlar yoki aniq obyekt. */
sealed interface ObjectFilter {
    data object AllObjects : ObjectFilter
    /**
     * Compared with StockRow.objectId; rows without an object never match.
     */
    data class Obyekt(val id: Long, val nom: String) : ObjectFilter
}
