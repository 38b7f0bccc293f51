/*
 * Shows a clear button next to a search field only while the given text is non-empty. A tap calls
 * onClear, and once the caller's text is empty again the button leaves composition.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * The clear button a search field shows once it holds text, tagged with the caller's test tag.
 */
@Composable
fun SearchClear(text: String, tag: String, onClear: () -> Unit) {
    if (text.isNotEmpty()) {
        // The label is set on the button's semantics and the icon's description is null, so
        // accessibility services read a single label.
        IconButton(
            onClick = onClear,
            modifier = Modifier.testTag(tag).semantics { contentDescription = "Clear search" },
        ) { Icon(imageVector = Icons.Filled.Close, contentDescription = null) }
    }
}
