package eventstore

/** Where events wait for upload. */
interface EventLog
