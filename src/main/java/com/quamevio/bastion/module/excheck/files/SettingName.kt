/*
 * Lists the settings on which two tables can disagree, each with a display label and a
 * one-sentence explanation; the declaration order sets the ordinals.
 */
package com.quamevio.bastion.module.excheck.files

enum class SettingName(
    val label: String,
    /** What the setting is for. */
    val explanation: String,
) {
    DELIMITER("Delimiter", "Cuts a message into fields."),
    JOIN_E("Emoji joiner", "Goes between two emojis side by side in one field."),
    JOIN_W("Code-word joiner", "Goes between two code words side by side in one field."),
    TIME("Time", "How the Time piece writes the time, always in UTC."),
}
