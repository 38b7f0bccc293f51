package com.quamevio.bastion.module.excheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Requests for Settings to bring one of its controls into view: the callsign field or the channel tables.
 */
object SettingsFocus {

    /** Whether the callsign field is asked for. */
    var callsign by mutableStateOf(false)

    /** Whether the channel tables are asked for. */
    var tables by mutableStateOf(false)
}
