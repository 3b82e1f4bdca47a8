/*
 * Mutable holder that an exporter fills with its latest progress percent.
 */
package progress

/** The last progress read from an exporter, in percent. */
class ProgressState {
    @JvmField
    var percent: Int = 0
}
