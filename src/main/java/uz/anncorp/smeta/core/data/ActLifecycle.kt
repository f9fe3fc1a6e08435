/*
 * Builds and reads the request that moves an F2 act one step along its lifecycle, and turns error
 * codes into Uzbek user messages. nextStatus defines a fixed chain of statuses, and statusLabel
 * derives the button text from that chain. ActSubmitter builds the body with
 * buildTransitionRequest, posts it, and passes the ApiResult to toSubmitResult, which yields Done
 * or Error. The error code from Error can then go through errorMessage, or through
 * actionErrorMessage when the caller has already classified the failure as an ErrorKind.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * F2 akt hayot sikli amallari: keyingi holat, tugma matni, `akt_lifecycle_transition_v1`
 * so'rov tanasi, server javobini ajratish va xato kodlari uchun o'zbekcha xabarlar.
 */
public object ActLifecycle {
    /** Keyingi holat: draft/rejected -> submitted -> checked -> approved; qolganlari uchun null. */
    public fun nextStatus(status: ActStatus): ActStatus? = when (status) {
        // REJECTED goes back to SUBMITTED, so a rejected act can be sent again; APPROVED,
        // CANCELLED, SUPERSEDED and UNKNOWN fall to the else branch and have no next step.
        ActStatus.DRAFT, ActStatus.REJECTED -> ActStatus.SUBMITTED
        ActStatus.SUBMITTED -> ActStatus.CHECKED
        ActStatus.CHECKED -> ActStatus.APPROVED
        else -> null
    }

    /** Keyingi bosqich tugmasining matni; keyingi holat bo'lmasa null. */
    public fun statusLabel(status: ActStatus): String? = when (nextStatus(status)) {
        // The label is chosen by the next status, not the current one: DRAFT leads to SUBMITTED,
        // so it gets "Tekshiruvga yuborish".
        ActStatus.SUBMITTED -> "Tekshiruvga yuborish"
        ActStatus.CHECKED -> "Tekshirildi"
        ActStatus.APPROVED -> "Tasdiqlash"
        else -> null
    }

    /** Holat tekshirilgan (CHECKED) bo'lsa true. */
    public fun isChecked(status: ActStatus): Boolean = status == ActStatus.CHECKED

    /**
     * `akt_lifecycle_transition_v1` so'rov tanasi. Sabab bo'sh bo'lsa `sabab` null yuboriladi,
     * aks holda qirqilgan va 2000 belgigacha qisqartirilgan matn.
     */
    public fun buildTransitionRequest(
        companyId: Long,
        actId: Long,
        status: ActStatus,
        expectedVersion: Int,
        operationId: String,
        reason: String?,
    ): JsonObject = buildJsonObject {
        put("amal", "akt_lifecycle_transition_v1")
        put("kompaniya_id", companyId)
        put("akt_id", actId)
        put("to_status", status.code)
        put("kutilgan_versiya", expectedVersion)
        put("operation_id", operationId)
        // The reason is trimmed before the 2000-character cut, so "  ok  " is sent as "ok", while
        // null or whitespace-only input is sent as an explicit JSON null rather than being
        // omitted.
        if (reason.isNullOrBlank()) put("sabab", JsonNull) else put("sabab", reason.trim().take(2000))
    }

    /**
     * Server javobini natijaga aylantiradi. Tarmoq xatosi - offline xato; muvaffaqiyatli javob
     * tanasida `ok` aniq false bo'lsa, u ham xato deb qaraladi.
     */
    public fun toSubmitResult(result: ApiResult): SubmitResult {
        // A network error returns before the body is read, giving Error with a null code and
        // offline set to true.
        if (result.isNetworkError) return SubmitResult.Error(code = null, offline = true)
        val env = asJsonObject(result.body)
        // Only an explicit boolean false counts as failure; a missing or non-boolean ok leaves
        // bodyFailed false.
        val bodyFailed = (env?.get("ok") as? JsonPrimitive)?.booleanOrNull == false
        // An HTTP success whose body says ok:false falls through to the error branch below.
        if (result.isSuccess && !bodyFailed) {
            // The version is read as a number and truncated to Int, so 3.0 becomes 3; missing
            // fields give null.
            return SubmitResult.Done(
                status = asString(env?.get("status")),
                version = asDouble(env?.get("version"))?.toInt(),
            )
        }
        // Codes are tried in order: the ApiResult code, then the body's code, then a synthetic
        // one, e.g. status 500 with neither gives "HTTP 500".
        val code = result.code ?: asString(env?.get("code")) ?: "HTTP ${result.status}"
        return SubmitResult.Error(code = code, offline = false)
    }

    /** Biznes/server kodi - o'zbekcha xabar. */
    public fun errorMessage(code: String?): String = when (code) {
        "AKT_NOT_FOUND" -> "Bu hujjat tanlangan kompaniyada topilmadi."
        "AZO_EMAS" -> "Siz bu kompaniya a'zosi emassiz."
        "PERMISSION_DENIED", "FORBIDDEN" -> "Bu amal uchun ruxsatingiz yo'q."
        "ROL_YETARLI_EMAS" -> "Sizning rolingiz bu qaror uchun yetarli emas."
        "NAVBAT_EMAS" -> "Hozir sizning navbatingiz emas yoki qaror allaqachon qabul qilingan."
        "INVALID_LIFECYCLE_TRANSITION" -> "Hujjatning holati o'zgargan. Ro'yxatni yangilang."
        "STALE_VERSION" -> "Hujjat boshqa joyda yangilangan. Ro'yxatni yangilab, qayta urinib ko'ring."
        "REASON_REQUIRED" -> "Rad etish yoki bekor qilish sababini kiriting."
        "NARXSIZ_QATOR_BOR" -> "Hujjatda narxi aniqlanmagan qatorlar bor - saytda «F2 tayyorlash»da narx kiriting yoki ongli «narxsiz» deb belgilang, so'ng tasdiqlang."
        "F2_RESURS_TUSHGAN" -> "F2 da ish qatori bor, lekin uning resurslari tushmagan - summa to'liq emas. «F2 tayyorlash»da resurslarni qo'shing, so'ng yuboring."
        "SOD_TASDIQLOVCHI_TAKRORLANDI" -> "Hujjatni yuborgan yoki tekshirgan odam uni tasdiqlay olmaydi - uchinchi xodim tasdiqlashi kerak."
        "SOD_TEKSHIRUVCHI_YUBORUVCHI" -> "Hujjatni yuborgan odam uni o'zi tekshira olmaydi - boshqa xodim tekshirishi kerak."
        // Null and the empty string share the generic message; unlisted codes such as "HTTP 500"
        // reach the else branch and become "Server xatosi: HTTP 500".
        null, "" -> "Noma'lum xato"
        else -> if (code.startsWith("SOD_")) {
            "Vazifalar ajratilishi qoidasi buzildi ($code): boshqa xodim bajarishi kerak."
        } else {
            "Server xatosi: $code"
        }
    }

    /** Xato turiga (`ErrorKind`) qarab xabar. */
    public fun actionErrorMessage(kind: ErrorKind, code: String?): String = when (kind) {
        // Only FAILED passes its code argument on; every other kind ignores the code and uses a
        // fixed message.
        ErrorKind.OFFLINE -> "Internet yo'q: qaror faqat onlayn yuboriladi."
        ErrorKind.NOT_YOUR_TURN -> errorMessage("NAVBAT_EMAS")
        ErrorKind.CHANGED -> "Hujjat zanjiri o'zgargan (qayta yuborilgan yoki boshqa qaror bor). Yangi holat yuklandi - tekshirib qayta yuboring."
        ErrorKind.FORBIDDEN -> errorMessage("PERMISSION_DENIED")
        ErrorKind.ROLE -> errorMessage("ROL_YETARLI_EMAS")
        ErrorKind.FAILED -> errorMessage(code)
    }

}
