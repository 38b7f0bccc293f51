/*
 * Models what a composed message is built from: rows are referenced by record id, free text
 * carries its own string, and time, callsign and delimiter carry no value.
 */
package com.quamevio.bastion.module.excheck.message

/**
 * A single piece of a composed message — a selected [Row], free text, or a sign.
 */
sealed interface Piece {

    /** A selected table row. */
    data class Row(val recordId: String) : Piece

    data class FreeText(val text: String) : Piece

    data object Time : Piece
    data object Callsign : Piece

    /**
     * The delimiter sign placed between pieces.
     */
    data object Delimiter : Piece
}
