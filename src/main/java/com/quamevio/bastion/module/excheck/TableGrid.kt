/*
 * Sizes table columns from a wide or narrow preset, chosen by row width, with the key column
 * computed from the widest key it must hold. Key cells get their text size and line count by
 * trying the steps in TRIES in order until the caller's measurement accepts one. Both the preset
 * choice and keyColumn use the same WIDE_FROM_DP threshold, so the key limits always match the
 * preset in use.
 */
package com.quamevio.bastion.module.excheck

/**
 * Column widths of the table and the text fits tried for its key cells.
 */
object TableGrid {
    /** The wide column preset applies from this content width upward. */
    const val WIDE_FROM_DP = 600f

    /** Largest share of the row width the key column may take. */
    const val KEY_MAX_WIDE_SHARE = 0.32f
    /**
     * Share cap for rows narrower than WIDE_FROM_DP.
     */
    const val KEY_MAX_NARROW_SHARE = 0.30f

    /** Smallest key column width on narrow rows. */
    const val KEY_MIN_NARROW_DP = 60f

    /** …and on wide rows. */
    const val KEY_MIN_WIDE_DP = 72f

    /**
     * Absolute upper bound of the key column: the column grows to fit its content and stops at
     * this mark.
     */
    const val KEY_MAX_WIDE_DP = 280f
    /**
     * Absolute cap for narrow rows.
     */
    const val KEY_MAX_NARROW_DP = 160f

    /** Padding on each side of the key. */
    const val KEY_PADDING_DP = 6f

    /** Extra room added to the key column beside its padding. */
    const val KEY_ROOM_DP = 8f

    /** Padding on meaning cells. */
    const val MEANING_PADDING_DP = 8f

    const val ACTIONS_DP = 150f

    /**
     * Fields in order: number, key, links, menu, icons per line, icon size; key is zero here
     * because columns() always replaces it with keyColumn's result.
     */
    private val WIDE = Columns(36f, 0f, 84f, 48f, 3, 20f)
    private val NARROW = Columns(26f, 0f, 64f, 40f, 3, 16f)

    /**
     * Fixed columns from the preset for the row width, key width negotiated.
     */
    fun columns(rowWidthDp: Float, widestKeyDp: Float): Columns =
        (if (rowWidthDp >= WIDE_FROM_DP) WIDE else NARROW).copy(key = keyColumn(widestKeyDp, rowWidthDp))

    /**
     * The widest key plus padding and room, clamped between the floor and the smaller of the
     * absolute cap and the row share (never below the floor).
     */
    fun keyColumn(widestKeyDp: Float, rowWidthDp: Float): Float {
        val wide = rowWidthDp >= WIDE_FROM_DP
        val floor = if (wide) KEY_MIN_WIDE_DP else KEY_MIN_NARROW_DP
        val maxShare = if (wide) KEY_MAX_WIDE_SHARE else KEY_MAX_NARROW_SHARE
        val maxAbsolute = if (wide) KEY_MAX_WIDE_DP else KEY_MAX_NARROW_DP
        // Padding counts twice, once per side, plus the extra room: a 50dp key wants 70dp.
        val want = widestKeyDp + KEY_PADDING_DP * 2 + KEY_ROOM_DP
        // Example on a 400dp row with a 150dp key: want is 170 and the upper bound is min(160,
        // 120) = 120, so 120; on a 150dp row the share is 45, below the floor 60, so both bounds
        // are 60.
        return want.coerceIn(floor, maxOf(floor, minOf(maxAbsolute, rowWidthDp * maxShare)))
    }

    /**
     * One text size and line count a key cell may be laid out with.
     */
    data class Fit(val sizeSp: Float, val lines: Int)

    enum class KeyKind { EMOJI, WORD, NAME }

    /**
     * The first and largest step for the kind, for example 18sp on one line for WORD.
     */
    fun natural(kind: KeyKind): Fit = TRIES.getValue(kind).first()

    /**
     * First step, in order, that [fits] accepts; the last step if none does. A kind with a single
     * step returns it without asking.
     */
    fun fit(
        kind: KeyKind,
        fits: (Fit) -> Boolean,
    ): Fit {
        val tries = TRIES.getValue(kind)
        // EMOJI has only one step, so fits is never called for it.
        if (tries.size == 1) return tries.single()
        // If WORD accepts no step, the result is Fit(12f, 3), its fourteenth and last step.
        return tries.firstOrNull(fits) ?: tries.last()
    }

    // Steps per key kind: smaller sizes on one line first, then two lines, then three.
    private val TRIES =
        mapOf(
            KeyKind.EMOJI to listOf(Fit(22f, 1)),
            KeyKind.WORD to
                listOf(18f, 17f, 16f, 15f, 14f, 13f).map { Fit(it, 1) } +
                    listOf(18f, 17f, 16f, 15f, 14f, 13f, 12f).map { Fit(it, 2) } +
                    Fit(12f, 3),
            KeyKind.NAME to
                listOf(14f, 13f, 12f).map { Fit(it, 1) } +
                    listOf(14f, 13f, 12f).map { Fit(it, 2) } +
                    Fit(12f, 3),
        )

    /**
     * Widths of the table's columns and the icon layout of the actions column.
     */
    data class Columns(
        val number: Float,
        val key: Float,
        val links: Float,
        val menu: Float,
        val iconsPerLine: Int,
        val iconSize: Float,
    ) {
        // Sum of the four widths held here; ACTIONS_DP and the meaning cells are not included.
        val fixed: Float get() = number + key + links + menu
    }
}
