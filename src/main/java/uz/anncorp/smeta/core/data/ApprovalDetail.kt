package uz.anncorp.smeta.core.data

data class ApprovalDetail(
    val id: Long,
    val type: String,
    val title: String,
    val status: String,
    val round: Int,
    val objectId: Long?,
    val sourceTable: String?,
    val sourceId: Long?,
    val createdAt: String?,
    val steps: List<ApprovalStep>
) {
    // First queued step belonging to the current user, only while the approval is in progress
    val activeStep: ApprovalStep?
        get() = if (status != "jarayonda") null else steps.firstOrNull { it.holat == "navbat" && it.men }
    val hasActiveStep: Boolean get() = activeStep != null
    /**
     * Joins round and step order with a hyphen, e.g. raund 2 and tartib 3 give "2-3"; null without
     * an active step.
     */
    val activeStepLabel: String? get() = activeStep?.let { "$round-${it.tartib}" }
}
