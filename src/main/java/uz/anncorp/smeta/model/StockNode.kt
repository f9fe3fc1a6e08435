/*
 * Holds one row of an estimate tree as an immutable record, except for the mutable roll; the
 * section and resource flags are not stored but recomputed from tur on every read.
 */
package uz.anncorp.smeta.model

/**
 * Узел дерева сметы. [depth] задаёт уровень вложенности; тип узла берётся из [tur]
 * ([isSection] для «bl», [isResource] для «rz»).
 */
data class StockNode(
    val id: Long,
    val parentId: Long?,
    val depth: Int,
    val tur: String,
    val code: String?,
    val name: String,
    val unit: String?,
    val amount: Double?,
    val price: Double?,
    val summa: Double?,
    val faktHajm: Double,
    val faktSumma: Double,
    val f2Hajm: Double,
    val f2Summa: Double,
    val hasChildren: Boolean,
    var roll: Double? = null,
) {
    /**
     * A node whose tur is neither value is neither a section nor a resource. Matching is exact and
     * case-sensitive.
     */
    val isSection: Boolean get() = tur == "bl"
    /**
     * Because both flags are derived, a copy() with a different tur changes them together.
     */
    val isResource: Boolean get() = tur == "rz"
}
