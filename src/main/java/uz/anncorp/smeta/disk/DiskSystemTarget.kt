package uz.anncorp.smeta.disk

/** Цель перехода в систему: модуль, веб-путь и id объекта. */
data class DiskSystemTarget(
    val module: String?,
    val webPath: String,
    val objectId: Long?,
)
