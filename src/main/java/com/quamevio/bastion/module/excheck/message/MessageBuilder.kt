/*
 * Wraps the immutable draft with a single undo slot: clear and useAgain stash the replaced draft,
 * undoNow swaps it back, and change or expire discard it.
 */
package com.quamevio.bastion.module.excheck.message

/**
 * Builder state plus the one step of undo ("reverse clear"). An undo always
 * restores the *complete* previous draft, so it can never half-delete a line.
 *
 * @param undo What [clear] (or [useAgain]) just replaced, waiting to be
 *   restored. It exists until it is used or superseded.
 */
data class MessageBuilder(
  val draft: MessageDraft = MessageDraft(),
  val undo: MessageDraft? = null,
) {
  /**
   * Any edit drops the undo step, so a later undo can never overwrite newer work.
   */
  fun change(next: MessageDraft): MessageBuilder = copy(draft = next, undo = null)

  /** Wipes the line, holding on to one step to undo. */
  fun clear(): MessageBuilder =
    if (draft.isEmpty()) this else copy(draft = draft.clear(), undo = draft)

  /**
   * Makes a saved message the live line again. The previous line is kept as the
   * undo step, so this is not destructive.
   */
  fun useAgain(restored: MessageDraft): MessageBuilder {
    // Re-seating the line gives every piece a fresh ID, so pieces are taken
    // from the stored line and re-added rather than reused.
    val line = restored.entries.fold(MessageDraft(nextId = draft.nextId)) { d, e -> d.add(e.piece) }
    // Folding from the current nextId numbers the restored chips after the live ones, so nextId 7
    // plus three pieces gives ids 7, 8 and 9. Duplicate row pieces collapse because add ignores
    // them.
    return MessageBuilder(draft = line, undo = draft)
  }

  /** Puts back whatever was cleared, and clears the undo slot. */
  fun undoNow(): MessageBuilder = undo?.let { copy(draft = it, undo = null) } ?: this

  /** Drops the undo step, keeping the current line. */
  fun expire(): MessageBuilder = copy(undo = null)
}
