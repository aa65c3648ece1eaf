package com.stardust.lormerex.core.inputevent

/** Global key events reach this app through its accessibility service; nothing else is set up here. */
object GlobalKeyObserver {
    @JvmStatic
    fun initIfNeeded() {
    }
}
