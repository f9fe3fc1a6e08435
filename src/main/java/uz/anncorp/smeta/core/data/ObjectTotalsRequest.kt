/*
 * Builds the JSON query descriptor for one company's object totals: table, filter, columns, sort
 * order and row cap.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bitta tashkilotning t2_obyekt_jami qatorlari uchun so'rov:
 * obyektlar nom bo'yicha alifbo tartibida, limit 5000.
 */
fun buildObjectTotalsRequest(companyId: Long): JsonObject = buildJsonObject {
    put("jadval", "t2_obyekt_jami")
    // The filter is an equality on kompaniya_id, so companyId 7 gives kompaniya_id=eq.7.
    put("filtr", "kompaniya_id=eq.$companyId")
    put("ustunlar", "id,nom,tur,kompaniya_id,qator_soni,jami,narxsiz,yangilandi")
    put("tartib", "nom.asc")
    put("limit", 5000)
}
