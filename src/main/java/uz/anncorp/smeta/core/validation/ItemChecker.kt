package uz.anncorp.smeta.core.validation

/** Qo'shimcha tasdiqlash (step-up): tasdiq o'tsa [check] true qaytaradi. */
interface ItemChecker {
    /** [methods]: server taklif qilgan tasdiqlash usullari (`usullar`). */
    suspend fun check(methods: List<String>): Boolean
}
