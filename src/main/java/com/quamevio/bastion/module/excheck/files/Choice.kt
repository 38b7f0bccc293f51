/*
 * Names the four ways a single conflict can be settled.
 */
package com.quamevio.bastion.module.excheck.files

/** What to do with a conflict. */
enum class Choice {
    KEEP_MINE,

    TAKE_FILES,

    PICK,

    BOTH,
}
