/*
 * Declares suspend reads and writes, plus Flow observers, over mapping rows, pending unlinks,
 * table state, links, log lines, released tables and the held record. Most row, log and release
 * calls take a slot string matching MappingRow.slot and ReleaseRow.slot, while links, pending
 * unlinks and the held record take none. The observe methods return a Flow without suspending, so
 * callers collect them for ongoing changes and use the suspend counterparts for a one-time read.
 */
package com.quamevio.bastion.module.excheck.data

import kotlinx.coroutines.flow.Flow

/**
 * Data access for the mapping table, its links, log, releases and state.
 */
interface TableDao {

    // --- rows -------------------------------------------------------------

    suspend fun insert(row: MappingRow): Long

    suspend fun update(row: MappingRow)

    /**
     * This looks up a row by recordId rather than by the Long id, with no slot argument, and a
     * null result means there is no row.
     */
    suspend fun row(recordId: String): MappingRow?

    suspend fun rowWithMeaning(slot: String, meaningKey: String): MappingRow?

    suspend fun rows(slot: String): List<MappingRow>

    fun observeRows(slot: String): Flow<List<MappingRow>>

    suspend fun rowCount(slot: String): Int

    /**
     * The result is nullable, so an empty slot can be told apart from one whose last position is
     * zero.
     */
    suspend fun lastPosition(slot: String): Long?

    suspend fun delete(recordId: String): Int

    suspend fun deleteAll(slot: String): Int

    // --- pending unlinks --------------------------------------------------

    suspend fun addPendingUnlinks(rows: List<PendingUnlink>)

    suspend fun donePendingUnlink(recordId: String): Int

    suspend fun pendingUnlinks(): List<String>

    // --- state ------------------------------------------------------------

    suspend fun state(id: Int): TableStateRow?

    suspend fun putState(state: TableStateRow)

    fun observeState(id: Int): Flow<TableStateRow?>

    suspend fun deleteState(id: Int): Int

    // --- links ------------------------------------------------------------

    suspend fun insertLinks(links: List<LinkRow>)

    suspend fun allLinks(): List<LinkRow>

    fun observeLinks(): Flow<List<LinkRow>>

    suspend fun linksOf(recordId: String): List<LinkRow>

    suspend fun deleteLinksOf(recordId: String): Int

    /** Drop every link to one host, everywhere. */
    suspend fun deleteLinkEverywhere(kind: String, hostId: String): Int

    /**
     * This clears links for every record, unlike deleteLinksOf and deleteLinkEverywhere, which
     * narrow by record or by kind and host.
     */
    suspend fun deleteAllLinks(): Int

    // --- log --------------------------------------------------------------

    suspend fun log(line: LogLine): Long

    suspend fun logLinesOf(slot: String): List<LogLine>

    suspend fun logLines(): List<LogLine>

    fun observeLog(slot: String): Flow<List<LogLine>>

    suspend fun clearLog(slot: String): Int

    // --- released tables --------------------------------------------------

    suspend fun putRelease(release: ReleaseRow)

    /** Mark the slot's release as changed here; returns the affected-row count. */
    suspend fun markReleaseChanged(slot: String): Int

    suspend fun release(slot: String): ReleaseRow?

    suspend fun releases(): List<ReleaseRow>

    fun observeReleases(): Flow<List<ReleaseRow>>

    suspend fun deleteRelease(slot: String): Int

    // --- held -------------------------------------------------------------

    suspend fun putHeld(held: HeldRow)

    suspend fun held(): HeldRow?

    fun observeHeld(): Flow<HeldInfo?>

    suspend fun deleteHeld(): Int
}
