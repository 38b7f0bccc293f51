/*
 * Resolves draft pieces against table rows and settings into typed parts. Render then joins them,
 * choosing separators by the kinds of neighbouring parts, and meanings lists the row meanings for
 * a preview.
 */
package com.quamevio.bastion.module.excheck.message

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.TableSettings

/**
 * Turns a draft line into render-ready parts, the joined text, and the
 * meanings of its row chips for the preview.
 */
object MessageText {
  /**
   * Joins [parts] into one string, skipping empty parts.
   *
   * Two adjacent delimiters are separated by a space, two adjacent word-keyed
   * pieces by [TableSettings.joinW], two adjacent emoji-keyed pieces by
   * [TableSettings.joinE]; other neighbours are joined directly.
   */
  fun render(parts: List<Part>, settings: TableSettings): String {
    val out = StringBuilder()
    // previous holds the last non-empty part, so empty parts never break a run: Word a, an empty
    // Word, then Word b becomes a, joinW, b.
    var previous: Part? = null
    for (part in parts) {
      if (part.text.isEmpty()) continue
      // Callsign, time and free-text parts get no separator, and neither do mixed neighbours, so
      // Word ALPHA then Delimiter / gives ALPHA/.
      when {
        part is Part.Delimiter && previous is Part.Delimiter -> out.append(' ')
        part is Part.Emoji && previous is Part.Emoji -> out.append(settings.joinE)
        part is Part.Word && previous is Part.Word -> out.append(settings.joinW)
      }
      out.append(part.text)
      previous = part
    }
    return out.toString()
  }

  /**
   * Resolves the draft to render-ready [Part]s against the current table and
   * operator settings. Pieces whose row is missing from [rows] are dropped.
   */
  fun parts(
    draft: MessageDraft,
    rows: Map<String, TableRow>,
    settings: TableSettings,
    callsign: String,
    time: String,
  ): List<Part> = draft.entries.mapNotNull { entry ->
    when (val p = entry.piece) {
      is Piece.Row -> rows[p.recordId]?.let {
        // A row's key kind decides whether render treats it as an emoji or as a word.
        when (val k = it.key) {
          is Key.Emoji -> Part.Emoji(k.text)
          is Key.Word -> Part.Word(k.text)
        }
      }
      // Every callsign chip takes the same caller-given text, and likewise every time chip.
      Piece.Callsign -> Part.Callsign(callsign)
      Piece.Delimiter -> Part.Delimiter(settings.delimiter)
      Piece.Time -> Part.Time(time)
      is Piece.FreeText -> Part.FreeText(p.text)
    }
  }

  /** The meanings of [draft]'s row chips, in line order. */
  fun meanings(draft: MessageDraft, rows: Map<String, TableRow>): List<String> =
    draft.rows().mapNotNull { rows[it]?.meaning }
}
