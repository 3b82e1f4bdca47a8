/*
 * Indexes emoji metadata entries in a trie keyed by codepoint. A GlyphEntry finds its table and
 * codepoints in the metadata buffer by following stored offsets, and TrieNode.put walks or creates
 * one child per codepoint.
 */
package emoji

/** Entry index of the metadata list in MultiTask.first. */
class GlyphEntry(@JvmField val owner: app.media.pipeline.MultiTask, @JvmField val index: Int) {
    /** The entry's table: element index of the list's vector at field 6. */
    fun table(): metadata.MetadataList {
        val list = owner.first as metadata.MetadataList
        // Skips the vector's 4-byte length: a vector at 100 and index 2 give slot 112, and an int
        // 40 stored there puts the table at 152.
        val element = vectorStart(list, 6) + 4 + index * 4
        return metadata.MetadataList(list.buffer, element + list.buffer.getInt(element))
    }

    /** Codepoint i of the entry's codepoints vector (field 16). */
    fun codepointAt(i: Int): Int {
        val table = table()
        return table.buffer.getInt(vectorStart(table, 16) + 4 + i * 4)
    }

    private fun vectorStart(table: metadata.MetadataList, field: Int): Int {
        val vectorField = table.fieldOffset(field) + table.tablePosition
        return table.buffer.getInt(vectorField) + vectorField
    }
}

/** Entries keyed by their codepoints, one level per codepoint. */
class TrieNode(capacity: Int) {
    @JvmField
    val children = HashMap<Int, TrieNode>(capacity)

    @JvmField
    var entry: GlyphEntry? = null

    /** Stores entry under its codepoints start..end. */
    fun put(entry: GlyphEntry, start: Int, end: Int) {
        val child = children.getOrPut(entry.codepointAt(start)) { TrieNode(1) }
        // end is inclusive: put(e, 0, 1) stores e two levels down, shared prefixes reuse children,
        // and an entry already there is replaced.
        if (end > start) child.put(entry, start + 1, end) else child.entry = entry
    }
}
