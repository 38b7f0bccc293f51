/*
 * Reads up to ten named ARGB color ints from a Bundle and lays them over Material 3's default
 * light or dark scheme. paletteOf keeps only the keys the Bundle contains, because Bundle.getInt
 * returns 0 for a missing key. schemeFrom then uses the base color for any key absent from that
 * map.
 */
package com.quamevio.bastion.module.excheck

import android.os.Bundle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Material 3 color tokens carried as plain ints in a Bundle, and the color scheme built from them.
 */
object ThemeTokens {
    /**
     * The color keys read from the answer; a key that was not sent falls back to the default
     * scheme's value.
     */
    val KEYS =
        listOf(
            "primary",
            "onPrimary",
            "background",
            "onBackground",
            "surface",
            "onSurface",
            "surfaceVariant",
            "onSurfaceVariant",
            "outline",
            "error",
        )

    /** The colors present in the answer, by key. */
    fun paletteOf(answer: Bundle): Map<String, Int> = KEYS.filter(answer::containsKey).associateWith(answer::getInt)

    /**
     * Only the ten names in KEYS are looked up; any other entry in palette is ignored, and dark
     * decides which default scheme fills the gaps.
     */
    fun schemeFrom(
        palette: Map<String, Int>,
        dark: Boolean,
    ): ColorScheme {
        val base = if (dark) darkColorScheme() else lightColorScheme()

        // Color(Int) reads the int as packed ARGB, with alpha in the top byte.
        fun pick(
            name: String,
            fallback: Color,
        ) = palette[name]?.let(::Color) ?: fallback
        // copy keeps every other role of the base scheme, such as secondary and tertiary,
        // unchanged.
        return base.copy(
            primary = pick("primary", base.primary),
            onPrimary = pick("onPrimary", base.onPrimary),
            background = pick("background", base.background),
            onBackground = pick("onBackground", base.onBackground),
            surface = pick("surface", base.surface),
            onSurface = pick("onSurface", base.onSurface),
            surfaceVariant = pick("surfaceVariant", base.surfaceVariant),
            onSurfaceVariant = pick("onSurfaceVariant", base.onSurfaceVariant),
            error = pick("error", base.error),
            outline = pick("outline", base.outline),
        )
    }
}
