/*
 * Wraps EventBus's process-wide default bus in one shared instance, and post forwards events to
 * it.
 */
package com.base.lib.bus

import org.greenrobot.eventbus.EventBus

class EventDispatcher private constructor(private val bus: EventBus) {
    companion object {
        private val DEFAULT = EventDispatcher(EventBus.getDefault())

        fun getDefault() = DEFAULT
    }

    fun post(event: Any) = bus.post(event)
}
