package com.quamevio.bastion.module.excheck.message

/** A [piece] placed in the draft line. [id] makes two identical pieces distinct chips. */
data class Entry(val id: Long, val piece: Piece)
