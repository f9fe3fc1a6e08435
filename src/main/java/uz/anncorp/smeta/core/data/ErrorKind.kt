package uz.anncorp.smeta.core.data

/** Sinxronlash xatosining toifasi. */
enum class ErrorKind { OFFLINE, NOT_YOUR_TURN, CHANGED, ROLE, FORBIDDEN, FAILED }
