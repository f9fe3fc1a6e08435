package uz.anncorp.smeta.core.data

data class ApprovalDetail(
    val id: Long,
    val tur: String,
    val sarlavha: String,
    val holat: String,
    val raund: Int,
    val obyektId: Long?,
    val manbaJadval: String?,
    val manbaId: Long?,
    val yaratildi: String?,
    val steps: List<ApprovalStep>
) {
    // First queued step belonging to the current user, only while the approval is in progress
    val activeStep: ApprovalStep?
        get() = if (holat != "jarayonda") null else steps.firstOrNull { it.holat == "navbat" && it.men }
    val hasActiveStep: Boolean get() = activeStep != null
    /**
     * Joins round and step order with a hyphen, e.g. raund 2 and tartib 3 give "2-3"; null without
     * an active step.
     */
    val activeStepLabel: String? get() = activeStep?.let { "$raund-${it.tartib}" }
}
