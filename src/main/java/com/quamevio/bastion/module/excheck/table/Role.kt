/*
 * Lists the four roles a member can hold; of matches ids exactly and case-sensitively, so "lead"
 * gives null.
 */
package com.quamevio.bastion.module.excheck.table

/** The role a member plays. */
enum class Role {
    MEMBER,
    LEAD,
    GOLD,
    STANDALONE;

    companion object {
        /** Maps a contract role id to [Role]; `null` for unknown. */
        fun of(contractRole: String?): Role? =
            when (contractRole) {
                "MEMBER" -> MEMBER
                "LEAD" -> LEAD
                "GOLD" -> GOLD
                "STANDALONE" -> STANDALONE
                else -> null
            }
    }
}
