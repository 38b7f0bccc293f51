/*
 * Maps a dragged chip's centre to a signed strip scroll speed, holding no state.
 */
package com.quamevio.bastion.module.excheck.message

/**
 * Pure speed curve for edge-scrolling the chip strip while a chip is dragged.
 *
 * Inside [edge] pixels of a strip edge the strip scrolls away from that edge.
 * A short reach out of the safe band already scrolls at [MIN_SHARE] of
 * [fastest]; the share then ramps with the depth into the band, capped at full
 * speed.
 */
object ChipEdgeScroll {
  private const val MIN_SHARE = 0.25f

  /**
   * Signed strip scroll speed in px/s: negative near the left edge, positive
   * near the right edge, zero in between.
   *
   * @param centre   Drag centre in pixels along the strip.
   * @param viewport Strip width in pixels.
   * @param edge     Active band width in pixels; zero disables scrolling.
   * @param fastest  Speed cap in px/s.
   */
  fun step(centre: Float, viewport: Float, edge: Float, fastest: Float): Float {
    // Non-positive inputs give no scrolling, which also avoids dividing by a zero edge.
    if (viewport <= 0f || edge <= 0f || fastest <= 0f) return 0f
    return when {
      // With edge 100 and fastest 800, centre 90 gives share 0.1, raised to 0.25, so -200; centre
      // 20 gives -640; centres below zero are capped at -800.
      centre < edge ->
        -fastest * ((edge - centre) / edge).coerceIn(MIN_SHARE, 1f)
      // This is checked after the left band, so where the two bands overlap the left one wins.
      centre > viewport - edge ->
        fastest * ((centre - (viewport - edge)) / edge).coerceIn(MIN_SHARE, 1f)
      else -> 0f
    }
  }
}
