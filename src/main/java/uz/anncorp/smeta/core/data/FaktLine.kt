package uz.anncorp.smeta.core.data

/** One line of a fact batch: a smeta line id and its volume. */
data class FaktLine(val qatorId: Long, val hajm: Double)
