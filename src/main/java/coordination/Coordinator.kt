package coordination

/** Coordinates the cameras in use. */
interface Coordinator

/** Creates use-case configurations. */
interface ConfigFactory
