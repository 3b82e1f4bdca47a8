/*
 * A named player key with a shared default; keys compare by identity.
 */
package keys

/** Names a player that shares a buffer policy. */
class PlayerKey(@JvmField val id: String) {
    companion object {
        @JvmField
        val DEFAULT = PlayerKey("")
    }
}
