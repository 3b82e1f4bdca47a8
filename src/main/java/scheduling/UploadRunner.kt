package scheduling

import java.util.concurrent.Executor

/** Plans when pending uploads run. */
interface WorkPlanner

/** Runs uploads of logged events on the executor, as the planner and guard allow. */
class UploadRunner(
    @JvmField val executor: Executor,
    @JvmField val eventLog: eventstore.EventLog,
    @JvmField val planner: WorkPlanner,
    @JvmField val guard: timing.SyncGuard
)
