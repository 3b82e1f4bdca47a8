package queues

/** A queue the platform runs channel handlers on. */
interface TaskQueue
