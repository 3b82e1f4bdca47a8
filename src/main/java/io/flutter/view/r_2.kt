package io.flutter.view

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

/** An export's watchdog: c schedules the timeout, d is the scheduled timeout. */
class r_2(@JvmField val timeoutMs: Long, @JvmField val handler: transform.TimeoutHandler) {
    @JvmField
    val c: Any? = Executors.newSingleThreadScheduledExecutor()

    @JvmField
    var d: ScheduledFuture<*>? = null
}
