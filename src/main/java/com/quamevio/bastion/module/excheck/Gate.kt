/*
 * Nine plain states with no data attached, told apart only by name and order.
 */
package com.quamevio.bastion.module.excheck

/** Where the connection to the host has got to. */
enum class Gate {
    CONNECTING,
    NO_ANSWER,
    HOST_MISSING,
    HOST_NOT_GENUINE,
    REFUSED,
    UNEXPECTED,
    LOCKED,
    NOT_LET_IN,
    CONTENT,
}
