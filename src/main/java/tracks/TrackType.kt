/*
 * Track kinds and output statuses; only PASS_THROUGH and COMPRESSING are active.
 */
package tracks

enum class TrackType { AUDIO, VIDEO }

/** What becomes of a track in the output. */
enum class TrackStatus {
    ABSENT, REMOVING, PASS_THROUGH, COMPRESSING;

    fun isActive(): Boolean = this != ABSENT && this != REMOVING
}
