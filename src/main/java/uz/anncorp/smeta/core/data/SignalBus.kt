package uz.anncorp.smeta.core.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Push-signalini obunachilarga yetkazish: signal kelganda emitSignal(),
 * obunachilar events'ni tinglaydi. extraBufferCapacity=1 — tryEmit
 * bloklamasdan bitta signalni buferga oladi.
 */
class SignalBus {
    /**
     * No replay, so a late subscriber misses earlier signals. With no subscribers, tryEmit drops
     * the signal. Otherwise one pending signal is buffered.
     */
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    /** Bloklamaydi; bufer to'la bo'lsa signal tashlab yuboriladi. */
    fun emitSignal() { _events.tryEmit(Unit) }
}
