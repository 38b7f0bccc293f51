package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The editor screen's fixed labels, each built once and shared by every use. */
internal object ComposableSingletonsEditorScreen {
  internal val backToTable: @Composable RowScope.() -> Unit = {
    Text("\u2190 Table")
  }

  internal val discardTitle: @Composable () -> Unit = {
    Text("Discard changes?")
  }

  internal val discard: @Composable RowScope.() -> Unit = {
    Text("Discard", color = MaterialTheme.colorScheme.error)
  }

  internal val keepEditing: @Composable RowScope.() -> Unit = {
    Text("Keep editing")
  }

  internal val saveAndLeave: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  internal val keepEditingBesideSave: @Composable RowScope.() -> Unit = {
    Text("Keep editing")
  }

  internal val emojiMode: @Composable () -> Unit = {
    Text("Emoji")
  }

  internal val wordMode: @Composable () -> Unit = {
    Text("Code word")
  }

  internal val wordLabel: @Composable () -> Unit = {
    Text("Code word")
  }

  internal val meaningLabel: @Composable () -> Unit = {
    Text("Replacement Meaning / Word")
  }

  internal val saveMapping: @Composable RowScope.() -> Unit = {
    Text("Save Mapping")
  }

  internal val emojiLabel: @Composable () -> Unit = {
    Text("Emoji Character")
  }

  internal val emojiPlaceholder: @Composable () -> Unit = {
    Text("Type a name to search, or an emoji")
  }

  internal val delimiterLabel: @Composable () -> Unit = {
    Text("Delimiter")
  }

  internal val emojiJoinerLabel: @Composable () -> Unit = {
    Text("Emoji joiner")
  }

  internal val wordJoinerLabel: @Composable () -> Unit = {
    Text("Code-word joiner")
  }

  internal val zuluTime: @Composable () -> Unit = {
    Text("1432Z")
  }

  internal val dtgTime: @Composable () -> Unit = {
    Text("151432ZOCT26")
  }

  internal val saveSettings: @Composable RowScope.() -> Unit = {
    Text("Save settings")
  }

  internal val chooseFile: @Composable RowScope.() -> Unit = {
    Text("Choose file\u2026")
  }

  internal val replace: @Composable RowScope.() -> Unit = {
    Text("Replace")
  }

  internal val cancelReplace: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val keepMine: @Composable RowScope.() -> Unit = {
    Text("Keep mine")
  }

  internal val keepBoth: @Composable RowScope.() -> Unit = {
    Text("Keep both")
  }

  internal val cancelConflict: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val merge: @Composable RowScope.() -> Unit = {
    Text("Merge")
  }

  internal val back: @Composable RowScope.() -> Unit = {
    Text("Back")
  }

  internal val cancelMerge: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val selectAll: @Composable RowScope.() -> Unit = {
    Text("Select all")
  }

  internal val selectNone: @Composable RowScope.() -> Unit = {
    Text("Select none")
  }

  internal val cancelPicking: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val keepTicked: @Composable RowScope.() -> Unit = {
    Text("Keep the ticked links")
  }

  internal val mergeOther: @Composable RowScope.() -> Unit = {
    Text("Merge\u2026")
  }

  internal val replaceWithOther: @Composable RowScope.() -> Unit = {
    Text("Replace\u2026")
  }

  internal val mergeHeld: @Composable RowScope.() -> Unit = {
    Text("Merge\u2026")
  }

  internal val replaceWithHeld: @Composable RowScope.() -> Unit = {
    Text("Replace mine\u2026")
  }

  internal val exportExcheck: @Composable () -> Unit = {
    Text("EXCHECK file")
  }

  internal val exportPlain: @Composable () -> Unit = {
    Text("Plain list (for other tools)")
  }

  internal val exportText: @Composable () -> Unit = {
    Text(".txt")
  }

  internal val exportJson: @Composable () -> Unit = {
    Text(".json")
  }

  internal val export: @Composable RowScope.() -> Unit = {
    Text("Export\u2026")
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search mappings\u2026")
  }

  internal val clearAllConfirm: @Composable RowScope.() -> Unit = {
    Text("Clear All")
  }

  internal val cancelClearAll: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val clearAll: @Composable RowScope.() -> Unit = {
    Text("Clear All")
  }

  internal val edit: @Composable RowScope.() -> Unit = {
    Text("Edit")
  }

  internal val delete: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val deleteConfirm: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  internal val cancelDelete: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
}
