/*
 * Holds an export timeout's settings, a single-thread scheduler started at construction, and the
 * future of the scheduled timeout.
 */
package io.flutter.view

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/** An export's watchdog: scheduler runs the timeout, scheduledTimeout is the timeout it scheduled. */
class ExportWatchdog(@JvmField val timeoutMs: Long, @JvmField val handler: transform.TimeoutHandler) {
    @JvmField
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    /**
     * Starts null.
     */
    @JvmField
    var scheduledTimeout: ScheduledFuture<*>? = null
}
