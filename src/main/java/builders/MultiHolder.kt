/*
 * One holder serves three builders: the constructor used sets kind and fills only the fields that
 * builder needs, leaving the rest null.
 */
package builders

/**
 * A merged builder. Started from items, it is a sequence draft whose track types are still to be
 * derived from the items (-2); started from track types, a draft with those types and no items.
 * Started from a preferences editor, it is a set of pending preference edits.
 */
class MultiHolder {
    @JvmField
    val kind: Int

    @JvmField
    var trackTypes: Any? = null

    @JvmField
    var itemsBuilder: Any? = null

    @JvmField
    var editor: android.content.SharedPreferences.Editor? = null

    constructor(items: List<*>) {
        kind = 0
        trackTypes = immutable.SingleItemSet(-2)
        // Items are copied into a builder sized to the list, so later changes to items do not
        // reach it.
        itemsBuilder = immutable.ListBuilder(items.size).addAll(items)
    }

    constructor(trackTypes: immutable.FrozenSet) {
        kind = 1
        this.trackTypes = trackTypes
        // Starts empty, with room for four items before it grows.
        itemsBuilder = immutable.ListBuilder(4)
    }

    constructor(editor: android.content.SharedPreferences.Editor) {
        kind = 2
        this.editor = editor
    }
}
