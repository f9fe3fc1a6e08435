package uz.anncorp.smeta.model

/**
 * Ob'ekt tugunlari to'plami; [byId] tugunlarni id bo'yicha xaritalaydi.
 */
data class Packet(val obyektId: Long, val nodes: List<StockNode>) {
    /**
     * Built once on first access; with duplicate id, the last node wins.
     */
    val byId: Map<Long, StockNode> by lazy { nodes.associateBy { it.id } }
    val sectionCount: Int get() = nodes.count { it.isSection }
}
