package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonObject

/** Qatorlar va ular to'liq o'qilganligi belgisi. */
internal data class SbRows(val rows: List<JsonObject>, val complete: Boolean)
