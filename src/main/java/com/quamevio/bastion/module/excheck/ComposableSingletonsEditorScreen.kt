package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Composable lambda objects for compose functions that are parameters of lambdas */
internal object `ComposableSingletons$EditorScreenKt` {
  // Composable lambda at EditorScreen.kt:135
  internal val `lambda$892606238`: @Composable RowScope.() -> Unit = {
    Text("\u2190 Table")
  }

  // Composable lambda at EditorScreen.kt:191
  internal val `lambda$_151704909`: @Composable () -> Unit = {
    Text("Discard changes?")
  }

  // Composable lambda at EditorScreen.kt:203
  internal val `lambda$668443444`: @Composable RowScope.() -> Unit = {
    Text("Discard", color = MaterialTheme.colorScheme.error)
  }

  // Composable lambda at EditorScreen.kt:206
  internal val `lambda$_1832621639`: @Composable RowScope.() -> Unit = {
    Text("Keep editing")
  }

  // Composable lambda at EditorScreen.kt:212
  internal val `lambda$1928189663`: @Composable RowScope.() -> Unit = {
    Text("Save")
  }

  // Composable lambda at EditorScreen.kt:214
  internal val `lambda$279329910`: @Composable RowScope.() -> Unit = {
    Text("Keep editing")
  }

  // Composable lambda at EditorScreen.kt:249
  internal val `lambda$1628967335`: @Composable () -> Unit = {
    Text("Emoji")
  }

  // Composable lambda at EditorScreen.kt:250
  internal val `lambda$_1661918768`: @Composable () -> Unit = {
    Text("Code word")
  }

  // Composable lambda at EditorScreen.kt:257
  internal val `lambda$_584897888`: @Composable () -> Unit = {
    Text("Code word")
  }

  // Composable lambda at EditorScreen.kt:265
  internal val `lambda$1880306372`: @Composable () -> Unit = {
    Text("Replacement Meaning / Word")
  }

  // Composable lambda at EditorScreen.kt:270
  internal val `lambda$511236526`: @Composable RowScope.() -> Unit = {
    Text("Save Mapping")
  }

  // Composable lambda at EditorScreen.kt:286
  internal val `lambda$_548624565`: @Composable () -> Unit = {
    Text("Emoji Character")
  }

  // Composable lambda at EditorScreen.kt:287
  internal val `lambda$1932550028`: @Composable () -> Unit = {
    Text("Type a name to search, or an emoji")
  }

  // Composable lambda at EditorScreen.kt:403
  internal val `lambda$471718785`: @Composable () -> Unit = {
    Text("Delimiter")
  }

  // Composable lambda at EditorScreen.kt:412
  internal val `lambda$1285487388`: @Composable () -> Unit = {
    Text("Emoji joiner")
  }

  // Composable lambda at EditorScreen.kt:420
  internal val `lambda$1831430949`: @Composable () -> Unit = {
    Text("Code-word joiner")
  }

  // Composable lambda at EditorScreen.kt:427
  internal val `lambda$_378195119`: @Composable () -> Unit = {
    Text("1432Z")
  }

  // Composable lambda at EditorScreen.kt:428
  internal val `lambda$_1317717048`: @Composable () -> Unit = {
    Text("151432ZOCT26")
  }

  // Composable lambda at EditorScreen.kt:433
  internal val `lambda$_634373131`: @Composable RowScope.() -> Unit = {
    Text("Save settings")
  }

  // Composable lambda at EditorScreen.kt:458
  internal val `lambda$348655864`: @Composable RowScope.() -> Unit = {
    Text("Choose file\u2026")
  }

  // Composable lambda at EditorScreen.kt:497
  internal val `lambda$1952695670`: @Composable RowScope.() -> Unit = {
    Text("Replace")
  }

  // Composable lambda at EditorScreen.kt:498
  internal val `lambda$1715207305`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  // Composable lambda at EditorScreen.kt:525
  internal val `lambda$_226314062`: @Composable RowScope.() -> Unit = {
    Text("Keep mine")
  }

  // Composable lambda at EditorScreen.kt:531
  internal val `lambda$558440525`: @Composable RowScope.() -> Unit = {
    Text("Keep both")
  }

  // Composable lambda at EditorScreen.kt:533
  internal val `lambda$_507309251`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  // Composable lambda at EditorScreen.kt:551
  internal val `lambda$2088432231`: @Composable RowScope.() -> Unit = {
    Text("Merge")
  }

  // Composable lambda at EditorScreen.kt:552
  internal val `lambda$_1829192753`: @Composable RowScope.() -> Unit = {
    Text("Back")
  }

  // Composable lambda at EditorScreen.kt:553
  internal val `lambda$_555992396`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  // Composable lambda at EditorScreen.kt:576
  internal val `lambda$_206906120`: @Composable RowScope.() -> Unit = {
    Text("Select all")
  }

  // Composable lambda at EditorScreen.kt:577
  internal val `lambda$63491567`: @Composable RowScope.() -> Unit = {
    Text("Select none")
  }

  // Composable lambda at EditorScreen.kt:604
  internal val `lambda$1635860701`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  // Composable lambda at EditorScreen.kt:650
  internal val `lambda$958260028`: @Composable RowScope.() -> Unit = {
    Text("Keep the ticked links")
  }

  // Composable lambda at EditorScreen.kt:673
  internal val `lambda$2146617215`: @Composable RowScope.() -> Unit = {
    Text("Merge\u2026")
  }

  // Composable lambda at EditorScreen.kt:674
  internal val `lambda$2053494070`: @Composable RowScope.() -> Unit = {
    Text("Replace\u2026")
  }

  // Composable lambda at EditorScreen.kt:680
  internal val `lambda$_1685147156`: @Composable RowScope.() -> Unit = {
    Text("Merge\u2026")
  }

  // Composable lambda at EditorScreen.kt:681
  internal val `lambda$648216981`: @Composable RowScope.() -> Unit = {
    Text("Replace mine\u2026")
  }

  // Composable lambda at EditorScreen.kt:700
  internal val `lambda$1405836722`: @Composable () -> Unit = {
    Text("EXCHECK file")
  }

  // Composable lambda at EditorScreen.kt:701
  internal val `lambda$2092747625`: @Composable () -> Unit = {
    Text("Plain list (for other tools)")
  }

  // Composable lambda at EditorScreen.kt:702
  internal val `lambda$_58735510`: @Composable () -> Unit = {
    Text(".txt")
  }

  // Composable lambda at EditorScreen.kt:703
  internal val `lambda$2084748651`: @Composable () -> Unit = {
    Text(".json")
  }

  // Composable lambda at EditorScreen.kt:705
  internal val `lambda$_632003251`: @Composable RowScope.() -> Unit = {
    Text("Export\u2026")
  }

  // Composable lambda at EditorScreen.kt:721
  internal val `lambda$598074341`: @Composable () -> Unit = {
    Text("Search mappings\u2026")
  }

  // Composable lambda at EditorScreen.kt:749
  internal val `lambda$_1390358049`: @Composable RowScope.() -> Unit = {
    Text("Clear All")
  }

  // Composable lambda at EditorScreen.kt:750
  internal val `lambda$431267414`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  // Composable lambda at EditorScreen.kt:753
  internal val `lambda$_777188359`: @Composable RowScope.() -> Unit = {
    Text("Clear All")
  }

  // Composable lambda at EditorScreen.kt:777
  internal val `lambda$573957938`: @Composable RowScope.() -> Unit = {
    Text("Edit")
  }

  // Composable lambda at EditorScreen.kt:778
  internal val `lambda$2031204457`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  // Composable lambda at EditorScreen.kt:784
  internal val `lambda$2075410025`: @Composable RowScope.() -> Unit = {
    Text("Delete")
  }

  // Composable lambda at EditorScreen.kt:785
  internal val `lambda$1055383328`: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
}
