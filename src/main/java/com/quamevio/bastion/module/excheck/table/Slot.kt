/*
 * Maps each of a member's two tables to its stored name, numeric state id and record-id prefix,
 * and resolves a slot back from a stored name or an arriving id.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * The two views a member can have: their own table, and the records that have come in. A record id
 * carries the slot's prefix, so an incoming row never shares an id with an own row.
 */
enum class Slot(val stored: String, val stateId: Int, val prefix: String) {
    /**
     * The empty prefix leaves own record ids exactly as the key gives them.
     */
    OWN("own", 1, ""),
    INCOMING("incoming", 2, "in:");

    val other: Slot
        get() = if (this == OWN) INCOMING else OWN

    /** The record id a row kept with this slot carries, so an incoming row can never take an own row's id. */
    fun idOf(key: Key): String = "$prefix${key.recordId}"

    companion object {
        const val INCOMING_PREFIX = "in:"

        /**
         * Returns null for a null or unknown stored name; matching is exact, so "Own" does not
         * match "own".
         */
        fun of(stored: String?): Slot? = entries.firstOrNull { it.stored == stored }

        /** Which slot an arriving id belongs to, derived from the id's prefix. */
        fun ofRecordId(recordId: String): Slot = if (recordId.startsWith(INCOMING_PREFIX)) INCOMING else OWN
    }
}
