package uz.anncorp.smeta.core.data

public class ActSubmitter(private val api: ApiService) {
    /**
     * Bitta F2 aktning holatini o'zgartiradi. Aktda versiya bo'lmasa, serverga murojaat
     * qilmasdan `STALE_VERSION` xatosi qaytadi.
     */
    public suspend fun submitAct(
        companyId: Long,
        act: F2Act,
        status: ActStatus,
        operationId: String,
        reason: String?,
    ): SubmitResult {
        // Without a version there is no `kutilgan_versiya` to send. The act is reported as stale
        // with offline false, and no request is made.
        val expectedVersion = act.version ?: return SubmitResult.Error("STALE_VERSION")
        val request = ActLifecycle.buildTransitionRequest(companyId, act.id, status, expectedVersion, operationId, reason)
        val result = api.request("/api/sb-yoz", "POST", request)
        return ActLifecycle.toSubmitResult(result)
    }
}
