/*
 * Holds the ordered chips of a draft line with an id counter that add advances; every edit returns
 * a copy, and saved and restored convert the line to and from string tokens.
 */
package com.quamevio.bastion.module.excheck.message

/**
 * The draft line being assembled in the builder. Immutable: every edit returns
 * a new draft, which makes undo-clear a matter of holding on to the old one.
 */
data class MessageDraft(
  val entries: List<Entry> = emptyList(),
  val nextId: Long = 1L,
) {
  fun isEmpty(): Boolean = entries.isEmpty()

  /** Adds a row chip for [recordId], or removes its existing chip when the row is already in the line. */
  fun toggleRow(recordId: String): MessageDraft {
    // Entries compare by id and piece, so the minus removes exactly this chip.
    val existing = entries.firstOrNull { it.piece is Piece.Row && it.piece.recordId == recordId }
    return if (existing != null) copy(entries = entries - existing) else add(Piece.Row(recordId))
  }

  fun add(piece: Piece): MessageDraft {
    // A row may appear only once, so re-adding it leaves the draft unchanged; other pieces may
    // repeat.
    if (piece is Piece.Row && entries.any { it.piece == piece }) return this
    return copy(entries = entries + Entry(nextId, piece), nextId = nextId + 1)
  }

  fun remove(id: Long): MessageDraft = copy(entries = entries.filterNot { it.id == id })

  fun move(from: Int, to: Int): MessageDraft {
    // Out-of-range or identical indices leave the draft as it is. The target index applies after
    // removal, so [A,B,C] with move(0,2) gives [B,C,A].
    if (from !in entries.indices || to !in entries.indices || from == to) return this
    return copy(entries = entries.toMutableList().also { it.add(to, it.removeAt(from)) })
  }

  /**
   * The id counter survives clearing, so chips added afterwards never share ids with the cleared
   * ones held for undo.
   */
  fun clear(): MessageDraft = MessageDraft(nextId = nextId)

  /** Drops row chips whose record no longer exists; other pieces always survive. */
  fun keepRows(recordIds: Set<String>): MessageDraft {
    // Non-row pieces map to null and fall back to true, so they are kept.
    val kept = entries.filter { (it.piece as? Piece.Row)?.recordId?.let(recordIds::contains) ?: true }
    return if (kept.size == entries.size) this else copy(entries = kept)
  }

  /** The record ids of the row chips, in line order. */
  fun rows(): List<String> = entries.mapNotNull { (it.piece as? Piece.Row)?.recordId }

  /** The row's 1-based position in the line, or null while it is not in it. */
  fun numberOf(recordId: String): Int? = rows().indexOf(recordId).takeIf { it >= 0 }?.plus(1)

  /** Flat, persistence-friendly form, one token per piece in line order. */
  fun saved(): ArrayList<String> = ArrayList(
    entries.map {
      when (val p = it.piece) {
        is Piece.Row -> "r:${p.recordId}"
        is Piece.FreeText -> "x:${p.text}"
        Piece.Delimiter -> "d"
        Piece.Callsign -> "c"
        Piece.Time -> "t"
      }
    },
  )

  companion object {
    fun restored(saved: List<String>): MessageDraft {
      var draft = MessageDraft()
      for (token in saved) {
        // Row and free-text tokens match by prefix and the rest by exact token. Unknown tokens are
        // skipped, and ids are renumbered from 1.
        val piece = when {
          token.startsWith("r:") -> Piece.Row(token.substring(2))
          token == "d" -> Piece.Delimiter
          token == "c" -> Piece.Callsign
          token == "t" -> Piece.Time
          token.startsWith("x:") -> Piece.FreeText(token.substring(2))
          else -> null
        } ?: continue
        draft = draft.add(piece)
      }
      return draft
    }
  }
}
