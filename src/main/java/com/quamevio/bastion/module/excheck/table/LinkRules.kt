/*
 * Builds what a device shows for a row's links: icons, menu, preview text and counts. It also
 * keeps link lists as ordered sets. added, union and shared pass through sorted, while removed
 * keeps the existing order. Without the links grant, no icons or open items appear.
 */
package com.quamevio.bastion.module.excheck.table

object LinkRules {
    /** The note a row's menu shows when links are not granted. */
    const val LINKS_NOT_GRANTED =
        "Links are not allowed for EXCHECK in BASTION. To allow them: BASTION, Tools, " +
        "hold EXCHECK's card, Module details."

    /** What a link's label says when its target is not on this device. */
    const val NOT_HERE = "not on this device"

    /** The carried-icon row a device draws, one icon per kind present. An app that has not
     *  been granted links cannot produce a single icon. */
    fun icons(links: List<LinkState>, linksGranted: Boolean): List<LinkIcon> {
        if (!linksGranted) return emptyList()
        // Walking LinkKind.entries means refs of unknown kinds never get an icon, and icons come
        // out in kind order.
        return LinkKind.entries.mapNotNull { kind ->
            val held = links.filter { it.ref.kind == kind.stored }
            // The icon shows the kind as present if any of its links is true or unchecked (null),
            // and it is absent only when all of them are false.
            if (held.isEmpty()) null else LinkIcon(kind, held.any { it.onDevice != false })
        }
    }

    /** Compose a row's menu. A kind this build does not know produces no open item; the
     *  row's other actions below are always present. A link whose target is missing stays
     *  in the menu and says so in its label. */
    fun menu(
        links: List<LinkState>,
        linksGranted: Boolean,
        access: Access,
    ): List<MenuItem> {
        val items = mutableListOf<MenuItem>()
        if (linksGranted) {
            LinkKind.entries.forEach { kind ->
                links.filter { it.ref.kind == kind.stored }.forEach { link ->
                    val label = link.title?.takeIf { it.isNotBlank() }
                    // Only an explicit false adds the suffix, so a waypoint titled Camp that was
                    // not found reads "View on map — Camp (not on this device)".
                    val missing = if (link.onDevice == false) " ($NOT_HERE)" else ""
                    items += MenuItem.Open(
                        ref = link.ref,
                        label = "${kind.action}${if (label == null) "" else " — $label"}" + missing,
                        onDevice = link.onDevice != false,
                    )
                }
            }
        }
        // After the open items the order is fixed: find, then edit and delete for editors, with
        // Links only when granted as well, and the grant note last.
        items += MenuItem.FindInTable
        if (access.canEdit) items += MenuItem.Edit
        if (access.canEdit && linksGranted) items += MenuItem.Links
        if (access.canEdit) items += MenuItem.Delete
        if (!linksGranted) items += MenuItem.Note(LINKS_NOT_GRANTED)
        return items
    }

    /** Add or remove one ref on a row's link list. Set semantics: re-adding an owned ref is
     *  a no-op, and the list is kept in kind order, then id. */
    fun added(current: List<LinkRef>, ref: LinkRef): List<LinkRef> =
        if (ref in current) current else sorted(current + ref)

    /**
     * Drops every equal ref and keeps the remaining order without re-sorting.
     */
    fun removed(current: List<LinkRef>, ref: LinkRef): List<LinkRef> = current.filter { it != ref }

    /**
     * Duplicates are dropped first, and unknown kinds sort after all known ones through
     * Int.MAX_VALUE, then by id.
     */
    fun sorted(refs: List<LinkRef>): List<LinkRef> =
        refs.distinct().sortedWith(
            compareBy<LinkRef>({ LinkKind.of(it.kind)?.ordinal ?: Int.MAX_VALUE }, { it.id })
        )

    private fun changeNoun(ref: LinkRef): String = LinkKind.of(ref.kind)?.noun ?: ref.kind

    /** What one reviewed incoming row says happened to its links — the import preview line,
     *  including a link coming off. */
    fun change(before: List<LinkRef>, after: List<LinkRef>): String {
        // A ref in both lists counts as neither, so before [document d1] and after [waypoint w1]
        // gives "waypoint linked, document unlinked".
        val parts = (after - before.toSet()).map { "${changeNoun(it)} linked" } +
            (before - after.toSet()).map { "${changeNoun(it)} unlinked" }
        return parts.joinToString(", ").ifEmpty { "no change" }
    }

    /** "2 documents, 3 waypoints", built from the same nouns a label shows; unknown kinds
     *  are counted under their stored name. */
    fun kinds(refs: List<LinkRef>): String {
        // Sorting first makes the groups appear in kind order, and the plural only appends "s", as
        // in "2 documents, 1 tool".
        val counted = sorted(refs).groupBy { it.kind }
            .map { (kind, group) ->
                val noun = LinkKind.of(kind)?.noun ?: kind
                "${group.size} ${if (group.size == 1) noun else noun + "s"}"
            }
        return counted.joinToString(", ").ifEmpty { "none" }
    }

    /** The union of both lists, in (kind, id) order. */
    fun union(mine: List<LinkRef>, theirs: List<LinkRef>): List<LinkRef> = sorted(mine + theirs)

    /** The same rule across a set of rows: all their refs, once each, in (kind, id) order. */
    fun shared(perRow: List<List<LinkRef>>): List<LinkRef> =
        sorted(perRow.flatMap { it })
}
