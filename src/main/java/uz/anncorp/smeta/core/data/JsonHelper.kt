package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/** kotlinx JsonElement'dan xavfsiz string-maydon. */
fun stringField(obj: JsonElement?, key: String): String? =
    ((obj as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Obyekt bo'lsa o'zi, aks holda (massiv, primitiv, JSON null, yo'q kalit) null. */
fun JsonElement?.asJsonObject(): JsonObject? = this as? JsonObject

fun JsonElement?.asJsonArray(): JsonArray? = this as? JsonArray

/** Faqat JSON satr; sonlar va mantiqiy qiymatlar matnga aylantirilmaydi. */
fun JsonElement?.asString(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Faqat JSON son (12.0 -> `toLong()` bilan 12); "12" satri null beradi. */
fun JsonElement?.asDouble(): Double? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

val JsonElement?.asJsonObject: JsonObject? get() = asJsonObject()

val JsonElement?.asJsonArray: JsonArray? get() = asJsonArray()

// Funksiya shakli: `asDouble(x)` = `x.asDouble()` (JVM nomi kengaytmadan farq qiladi).
@JvmName("asJsonObjectOf")
fun asJsonObject(element: JsonElement?): JsonObject? = element.asJsonObject()

@JvmName("asStringOf")
fun asString(element: JsonElement?): String? = element.asString()

@JvmName("asDoubleOf")
fun asDouble(element: JsonElement?): Double? = element.asDouble()

/**
 * `/api/sb` qatorlar javobi: `natija` bo'lsa uning, aks holda ildizning `qatorlar` obyektlari;
 * `"ok": false` yoki massiv bo'lmasa null.
 */
internal fun parseRowsResponse(element: JsonElement?): SbRows? =
    uz.anncorp.smeta.model.parseRowObjects(element)?.let { SbRows(it, complete = true) }
