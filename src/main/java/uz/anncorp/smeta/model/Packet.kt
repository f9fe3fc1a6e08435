package uz.anncorp.smeta.model

/**
 * Ob'ekt tugunlari to'plami; [byId] tugunlarni productId bo'yicha xaritalaydi.
 */
data class Packet(val obyektId: Long, val nodes: List<StockNode>) {
    /**
     * Built once on first access; with duplicate productId, the last node wins.
     */
    val byId: Map<Long, StockNode> by lazy { nodes.associateBy { it.productId } }
    val sectionCount: Int get() = nodes.count { it.isSection }
}
