package uz.anncorp.smeta.disk

/** Итог «сохранить в диск». */
enum class DiskSaveStatus { SAVED, OFFLINE, FORBIDDEN, TOO_LARGE, MISSING, PAYMENT, FAILED }
