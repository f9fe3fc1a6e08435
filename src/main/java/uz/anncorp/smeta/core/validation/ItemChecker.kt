package uz.anncorp.smeta.core.validation

/** Qatordagi nomlarni tekshiradi. */
interface ItemChecker {
    /** [itemNames]: bitta qatorda topilgan nomlar. */
    suspend fun check(itemNames: List<String>): Boolean
}
