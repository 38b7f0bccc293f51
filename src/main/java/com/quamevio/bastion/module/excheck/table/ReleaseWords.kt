/*
 * Turns exercise-table release records into short English sentences for an operator. `ReleaseRow`
 * and `HeldInfo` are turned into a `ReleaseSource` through `source()`. `from` and the private `by`
 * then phrase that source by its lane, and other lines are assembled around those phrases. All
 * times pass through `LogText.time`, so every sentence shows them in one format. Nothing here
 * keeps state, and the methods can be called in any order.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.HeldInfo
import com.quamevio.bastion.module.excheck.data.ReleaseRow
import com.quamevio.bastion.module.excheck.log.LogText

/**
 * Plain-English phrases an operator can compare at a glance: where an exercise table came from
 * and how this device's table differs from it.
 */
object ReleaseWords {

    /**
     * Where a release came from, in words: the callsign is the operator; role words qualify it.
     * [role] is the reader's own role: a gold reader sees the team's name, anyone else sees
     * "from my team" for a team-lead source.
     */
    fun from(source: ReleaseSource, role: Role? = null): String {
        // A blank callsign counts as missing, so a source with only spaces reads "from gold"
        // instead of "from gold (by  )".
        val callsign = source.callsign?.takeIf { it.isNotBlank() }
        val team = source.team?.takeIf { it.isNotBlank() }
        // The lane picks the wording, and an unknown or null lane falls to the last branch. For
        // example, lane "team" with team "Red" and callsign "K1" gives "from Red (K1)" for a GOLD
        // reader, and "from my team (K1)" for any other role or none.
        return when (source.lane) {
            "team" -> (if (role == Role.GOLD && team != null) "from " + team else "from my team") +
                (callsign?.let { " (" + it + ")" } ?: "")
            "gold" -> if (callsign != null) "from gold (by " + callsign + ")" else "from gold"
            "peer" -> (if (callsign != null) "from " + callsign else "from another device") +
                " by Wi-Fi Direct"
            "server" -> if (callsign != null) {
                "from " + callsign + " (personal server)"
            } else "from a personal server"
            else -> if (callsign != null) "from " + callsign else "from BASTION"
        }
    }

    /** "<Deck> table updated <time> — <source>". */
    fun updated(label: String, release: ReleaseRow, role: Role?): String =
        label + " table updated " + LogText.time(release.receivedAt) + " — " +
            from(release.source(), role)

    /** "Gold table published by <callsign> — <time>" / "Table received from … — <time>". */
    fun held(held: HeldInfo): String {
        val who = held.callsign?.takeIf { it.isNotBlank() }
        // Only reason "changed" uses the "published by" wording. A "gold" lane picks the gold
        // words, and any other lane the team words. Every other reason goes through `from` with no
        // role, so a team source reads "from my team".
        val signed = when {
            held.reason == "changed" && held.lane == "gold" ->
                "Gold table published by " + (who ?: "another gold device")
            held.reason == "changed" ->
                "Team table published by " + (who ?: "another team lead")
            else -> "Table received " + from(held.source())
        }
        // The source's own release time is preferred, and the receipt time is used only when
        // `releasedAt` is null.
        val at = held.releasedAt ?: held.receivedAt
        return signed + " — " + LogText.time(at)
    }

    /** What holding it means; the kept side is identified by deck. */
    fun heldWhy(held: HeldInfo, ownLabel: String): String =
        if (held.reason == "changed")
            "Your " + ownLabel + " table has changes made here: it was not replaced."
        else "It was not put in your " + ownLabel + " table: replace yours with it, merge it, or keep yours."

    /** "WITHDRAWN on <time>" when the release was withdrawn, otherwise null. */
    fun withdrawnMark(release: ReleaseRow?): String? =
        release?.withdrawnAt?.let { "WITHDRAWN on " + LogText.time(it) }

    /** The manage-screen provenance line for the table as it stands. */
    fun released(release: ReleaseRow?): String =
        if (release == null) "Made on this device."
        else if (release.origin == "file")
            "Loaded from " + (release.fileName?.let { "the file " + it } ?: "a file") + "."
        else {
            // When `releasedAt` is null, the line reads "Released by gold." with no time at all.
            val at = release.releasedAt?.let { " " + LogText.time(it) } ?: ""
            "Released" + at + " " + by(release.source()) + "."
        }

    /** "by the team lead <callsign>, team <team>" / "by gold (<callsign>)" / "…, received by Wi-Fi Direct". */
    private fun by(source: ReleaseSource): String {
        val callsign = source.callsign?.takeIf { it.isNotBlank() }
        val team = source.team?.takeIf { it.isNotBlank() }
        // This is built for every lane but appended only in the "team" branch. Callsign "K1" and
        // team "Red" give "by the team lead K1, team Red".
        val teamPart = if (team != null) ", team $team" else ""
        // Without a callsign, "server" reads "through a personal server" and an unknown lane reads
        // "elsewhere". For an unknown lane this completes "Released elsewhere.".
        return when (source.lane) {
            "team" -> "by the team lead" + (callsign?.let { " " + it } ?: "") + teamPart
            "gold" -> "by gold" + (callsign?.let { " ($it)" } ?: "")
            "peer" -> "by " + (callsign ?: "another device") + ", received by Wi-Fi Direct"
            "server" -> (callsign?.let { "by $it, " } ?: "") + "through a personal server"
            else -> if (callsign != null) "by " + callsign else "elsewhere"
        }
    }

    /** "Received <time>." — when a release came from another device. */
    fun received(release: ReleaseRow?): String? =
        release?.let { "Received " + LogText.time(it.receivedAt) + "." }

    /** "Status: withdrawn on <time>; changed on this device since." / "Status: current." */
    fun status(release: ReleaseRow?): String {
        // A null release means the table began here, which matches `released(null)`.
        if (release == null) return "Status: made on this device."
        // Absent parts drop out. With both set, the result is "Status: withdrawn on <time>;
        // changed on this device since.".
        val parts = listOfNotNull(
            release.withdrawnAt?.let { "withdrawn on " + LogText.time(it) },
            if (release.changedHere) "changed on this device since" else null
        )
        // With neither part, the join is empty and `ifEmpty` turns it into "current".
        return "Status: " + parts.joinToString("; ").ifEmpty { "current" } + "."
    }

    /** "Rows: 2 new, 1 removed, 5 changed, 3 unchanged." */
    fun counts(c: ReleaseCounts): String =
        "Rows: " + c.added + " new, " + c.removed + " removed, " +
            c.changed + " changed, " + c.unchanged + " unchanged."

    /** The source's own release time, formatted for a decision sentence. */
    private fun released(source: ReleaseSource): String =
        source.at?.let { ", released " + LogText.time(it) } ?: ""

    /** Final-screen line for a replacement: "Gold table replaced by its release … Rows: …". */
    fun appliedLine(label: String, source: ReleaseSource, role: Role?, c: ReleaseCounts): String =
        label + " table replaced by its release " + from(source, role) + released(source) + ". " + counts(c)

    /** Final-screen line for a hold: "A table from … was held for you to decide: …". */
    fun heldLine(source: ReleaseSource, reason: String, role: Role?): String =
        "A table " + from(source, role) + released(source) + " was held for you to decide: " +
            (if (reason == "changed") "this table has changes made here."
            else "it is not put in this table without you.")

    /**
     * `from` is called without a role, so a team source reads "from my team" here even for a gold
     * reader.
     */
    fun heldReplacedLine(source: ReleaseSource, c: ReleaseCounts): String =
        "Replaced this table with the one " + from(source) + released(source) + ". " + counts(c)

    /**
     * `released(source)` adds ", released <time>" only when the source carries a time, so the
     * sentence stays whole without one.
     */
    fun heldKeptLine(source: ReleaseSource): String =
        "Kept this table; the one " + from(source) + released(source) + " was dropped."

    /**
     * `at` is the withdrawal time given by the caller, not one read from the source.
     */
    fun withdrawnLine(source: ReleaseSource, at: Long): String =
        "This table's release " + from(source) + " was withdrawn on " + LogText.time(at) +
            ". The table is kept, marked WITHDRAWN."

    /**
     * Unlike `withdrawnLine`, this tells the operator the held table is gone rather than kept.
     */
    fun heldWithdrawnLine(source: ReleaseSource, at: Long): String =
        "The table held for you " + from(source) + " was withdrawn on " + LogText.time(at) +
            " before you decided. It is dropped."

    /**
     * A null name prints "(no name)". Only a count of exactly 1 is singular, so 0 reads "0 rows".
     */
    fun fileLine(name: String?, rows: Int): String =
        "Loaded the file " + (name ?: "(no name)") + " into this table: " +
            rows + " " + (if (rows == 1) "row" else "rows") + "."
}
