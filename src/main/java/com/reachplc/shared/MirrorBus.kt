/*
 * Keeps one process-wide Otto bus that accepts posts from any thread, and BusProvider hands that
 * same instance to every caller.
 */
package com.reachplc.shared

import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

enum class MirrorBus {
    INSTANCE;

    val bus = Bus(ThreadEnforcer.ANY)
}

object BusProvider {
    @JvmStatic
    fun bus(): Bus = MirrorBus.INSTANCE.bus
}
