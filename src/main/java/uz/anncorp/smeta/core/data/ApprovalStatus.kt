/*
 * Fixed set of status values, covering approval, deadline and drawing states.
 */
package uz.anncorp.smeta.core.data

enum class ApprovalStatus {
    APPROVAL_WAITING,
    APPROVED,
    REJECTED,
    RETURNED,
    LETTER,
    DEADLINE_NEAR,
    DEADLINE_PASSED,
    DRAWING,
    DRAWING_DECISION,
    OTHER,
}
