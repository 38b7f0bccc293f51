/*
 * Shows in-app help by reading a bundled Markdown asset once, parsing it into blocks with
 * Markdown.parse, and rendering each block as styled Compose text. HelpScreen loads the asset and
 * lays out the header and scrolling list. Block maps each block kind to a layout, and annotated
 * turns a block's inline spans into an AnnotatedString. If the asset can't be read, one error
 * message replaces the list. Test tags on the header, back button, each block and the last block
 * let UI tests find them.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.module.excheck.help.Markdown

/**
 * In-app help: renders the bundled `help.md` asset as a list of Markdown blocks.
 */
private const val HELP_ASSET = "help.md"

@Composable
fun HelpScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // remember has no keys, so the asset is read and parsed only on first composition;
    // recompositions reuse the result instead of reopening the file.
    val blocks = remember {
        // runCatching turns any failure while opening or reading the asset into null, which shows
        // the missing-help message instead of crashing.
        runCatching {
            // use closes the reader even when readText throws.
            context.assets.open(HELP_ASSET).bufferedReader().use { it.readText() }
        }.getOrNull()?.let(Markdown::parse)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("excheck_help"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("excheck_help_back")) {
                ComposableSingletonsHelpScreen.backTextButtonContent(this)
            }
            Text("Help", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        }

        // blocks is null only when the asset couldn't be read; an empty parsed list still takes
        // the list branch and shows nothing.
        if (blocks == null) {
            Text(
                "The help is missing from this build of EXCHECK.",
                modifier = Modifier.testTag("excheck_help_missing"),
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            // weight(1f) gives the list only the space left under the header row, so it scrolls
            // within the screen instead of growing past it.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .testTag("excheck_help_list"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                itemsIndexed(blocks) { index, block ->
                    // The last block gets a fixed tag; the others are tagged by index.
                    val tag = if (index == blocks.lastIndex) "excheck_help_end" else "excheck_help_block_$index"
                    // With three blocks the tags are excheck_help_block_0, excheck_help_block_1
                    // and excheck_help_end; a single block gets only excheck_help_end.
                    Block(block, Modifier.testTag(tag))
                }
            }
        }
    }
}

@Composable
private fun Block(block: Markdown.Block, modifier: Modifier) {
    when (block) {
        is Markdown.Block.Heading -> {
            val text = annotated(block.spans)
            // Only levels 1 and 2 get their own styles; every other level falls to titleMedium.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.headlineSmall
                2 -> MaterialTheme.typography.titleLarge
                else -> MaterialTheme.typography.titleMedium
            }
            // Levels 1 and 2 get 12 dp of top padding and deeper levels 6 dp, so major sections
            // stand further apart.
            Text(text, style = style, color = MaterialTheme.colorScheme.primary, modifier = modifier.padding(top = if (block.level <= 2) 12.dp else 6.dp))
        }

        is Markdown.Block.Paragraph -> {
            Text(annotated(block.spans), style = MaterialTheme.typography.bodyLarge, modifier = modifier)
        }

        is Markdown.Block.Item -> {
            // Each depth step indents 20 dp, so depth 2 starts 40 dp in; the marker sits in a
            // fixed 28 dp column so the item text lines up whatever the marker's width.
            Row(modifier = modifier.padding(start = (block.depth * 20).dp), verticalAlignment = Alignment.Top) {
                Text(block.marker, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.width(28.dp))
                Text(annotated(block.spans), style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            }
        }

        is Markdown.Block.Fenced -> {
            // Fenced text is shown as-is, without span styling; padding comes after background so
            // the space falls inside the tinted box.
            Text(
                block.text,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyLarge,
                modifier = modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
                    .padding(10.dp),
            )
        }
    }
}

@Composable
private fun annotated(spans: List<Markdown.Span>): AnnotatedString {
    // The colour is read here because the buildAnnotatedString lambda is not composable and cannot
    // read MaterialTheme.
    val codeBg = MaterialTheme.colorScheme.surfaceVariant
    return androidx.compose.ui.text.buildAnnotatedString {
        spans.forEach { span ->
            when {
                span.bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(span.text) }
                span.code -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(span.text) }
                else -> append(span.text)
            }
        }
    }
}
