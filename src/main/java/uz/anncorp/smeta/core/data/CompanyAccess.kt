/*
 * Reads the caller's permission set for one company and answers whether reading is allowed.
 * fetchCompanyPermissions makes the request, and parseCompanyPermissions walks the returned JSON.
 * canRead then treats a null result the same as a set that contains f2.read.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * `f2.read` ruxsatini tekshiradi. null (ruxsat ma'lumoti yo'q) ham kirishga
 * ruxsat beradi; ro'yxat bo'lsa, unda 'f2.read' bo'lishi kerak.
 */
fun canRead(perms: Set<String>?): Boolean =
    perms == null || "f2.read" in perms

/**
 * `/api/company?me=1` javobidan berilgan tashkilotning ruxsatlarini oladi.
 * Tashkilot/permissions maydoni yo'q bo'lsa yoki kutilmagan shakl — null qaytaradi.
 */
fun parseCompanyPermissions(me: JsonElement?, companyId: Long): Set<String>? {
    val root = me as? JsonObject ?: return null
    val arr = root["context_kompaniyalar"] as? JsonArray ?: return null
    // kompaniya_id is matched by its text content, so a JSON number 42 and a string "42" both
    // match companyId 42. Non-object entries are skipped, and the first match wins.
    val item = arr.mapNotNull { it as? JsonObject }
        .firstOrNull {
            (it["kompaniya_id"] as? JsonPrimitive)?.content?.toLongOrNull() == companyId
        } ?: return null
    val perms = item["permissions"] as? JsonArray ?: return null
    // Non-primitive entries are dropped and duplicates collapse. An empty array yields an empty
    // set, which canRead rejects, unlike null.
    return perms.mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
}

/** `/api/company?me=1` dan tashkilot ruxsatlarini oladi (xatoda null). */
suspend fun fetchCompanyPermissions(api: ApiService, companyId: Long): Set<String>? {
    val res = api.request("/api/company?me=1")
    // Any non-success response gives null rather than an empty set.
    if (!res.isSuccess) return null
    return parseCompanyPermissions(res.body, companyId)
}
