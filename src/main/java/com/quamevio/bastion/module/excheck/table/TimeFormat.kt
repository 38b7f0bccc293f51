/*
 * Maps each log time-stamp style to its stored string; of returns null for any string that matches
 * none.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * How the time stamps in the log are written.
 */
enum class TimeFormat(val stored: String) {
    ZULU("zulu"),
    DTG("dtg");

    companion object {
        fun of(stored: String): TimeFormat? = entries.firstOrNull { it.stored == stored }
    }
}
