/*
 * Labels why a candidate is offered, and each label carries its display phrase in words.
 */
package com.quamevio.bastion.module.excheck.files

/** Why a candidate is being offered, named instead of just listed. */
enum class Badge(val words: String) {
    NEW("new"),
    CHANGED("changed"),
    SAME_KEY("same key, different meaning"),
    SAME_MEANING("same meaning, different key"),
}
