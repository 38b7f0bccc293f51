/*
 * Turns a line of input into decoded fields, each a list of pieces: separators, plain text, and
 * table rows matched exactly, partly or ambiguously. decode truncates the text, builds the key
 * lookup once and hands each field to field. field walks codepoints, sending separator runs, emoji
 * sequences and the word chunks between them to their own resolvers, which all append to one
 * shared output list. stretch relies on occurrences, tiling and clusters in that order. mergePlain
 * runs last to fuse neighbouring plain text.
 */
package com.quamevio.bastion.module.excheck.decode

import com.quamevio.bastion.module.excheck.table.EmojiSequences
import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.KeyRule
import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.TableSettings

/**
 * Splits input into fields and resolves emoji and words to table keys.
 *
 *  - [TableSettings.delimiter] splits the text into FIELDS; an empty delimiter keeps one field.
 *  - Whitespace and the [TableSettings.joinE] / [TableSettings.joinW] characters are separators;
 *    consecutive separators form one separator run.
 *  - Emoji runs resolve by the longest key prefix; variation selectors are ignored for matching.
 *  - Words match case-insensitively. A chunk that is not a whole word is split into words when
 *    exactly one tiling of it exists; otherwise overlapping hits are grouped into clusters and
 *    reported as NOT_EXACT (one hit) or AMBIGUOUS (several hits).
 *  - Input longer than [MAX_INPUT] codepoints is truncated.
 */
object Decoder {

    /**
     * Counted in codepoints, not UTF-16 chars, so a surrogate pair counts once.
     */
    const val MAX_INPUT = 2000

    fun decode(input: String, rows: List<TableRow>, settings: TableSettings): Decoded {
        val truncated = input.codePointCount(0, input.length) > MAX_INPUT
        // offsetByCodePoints gives the char index of the cut, so a surrogate pair is never split;
        // 2001 codepoints keep the first 2000 and set truncated.
        val text = if (truncated) input.substring(0, input.offsetByCodePoints(0, MAX_INPUT))
        else input
        val keys = Keys(rows)
        // joinE and joinW are concatenated and reduced to a set of codepoints, so overlapping
        // characters simply collapse.
        val joinPoints = (settings.joinE + settings.joinW).codePoints().toArray().toSet()
        val delim = settings.delimiter
        // Field splitting; a blank trailing field after the last delimiter is dropped.
        val raw = if (delim.isEmpty()) listOf(text) else text.split(delim)
        // With delimiter ";" the text "a;b;" splits to ["a","b",""] and becomes two fields; only
        // one trailing blank is dropped, and a lone blank field is kept because size must exceed
        // one.
        val parts = if (raw.size > 1 && raw.last().isBlank()) raw.dropLast(1) else raw
        return Decoded(parts.map { DecodedField(field(it, keys, joinPoints)) }, truncated)
    }

    /** Variation selectors drop out of emoji KEYS, so keys match regardless of presentation. */
    private fun plain(s: String) = s.replace("\uFE0F", "").replace("\uFE0E", "")

    /**
     * Returns the pieces of one field in input order, with adjacent plain pieces already merged.
     */
    private fun field(part: String, keys: Keys, joinPoints: Set<Int>): List<Found> {
        if (part.isBlank()) {
            // A blank field is kept verbatim as a separator; an empty one yields nothing.
            return if (part.isEmpty()) emptyList() else listOf(Found.Separator(part))
        }
        // Every index below counts positions in this codepoint array, not chars in part.
        val cps = EmojiSequences.codePoints(part)
        val out = mutableListOf<Found>()
        var i = 0
        while (i < cps.size) {
            when {
                // A run of separators becomes one separator piece.
                isSeparator(cps[i], joinPoints) -> {
                    var j = i + 1
                    while (j < cps.size && isSeparator(cps[j], joinPoints)) j++
                    out += Found.Separator(text(cps, i, j)); i = j
                }
                // emoji appends its own pieces and returns where scanning resumes.
                startsEmoji(cps, i) -> i = emoji(cps, i, keys, out)
                else -> {
                    var j = i + 1
                    // A word chunk ends at the next separator or emoji start, so stretch never
                    // sees either.
                    while (j < cps.size && !isSeparator(cps[j], joinPoints) && !startsEmoji(cps, j)) j++
                    stretch(text(cps, i, j), keys, out)
                    i = j
                }
            }
        }
        return mergePlain(out)
    }

    /** Separators: Unicode whitespace plus the configured join points. */
    private fun isSeparator(cp: Int, joinPoints: Set<Int>) =
        Character.isWhitespace(cp) || cp in joinPoints

    private fun startsEmoji(cps: IntArray, i: Int) = EmojiSequences.at(cps, i) != null

    private fun text(cps: IntArray, from: Int, to: Int) = String(cps, from, to - from)

    /**
     * Resolves the emoji sequence starting at [i] by the longest matching key prefix (variation
     * selectors are skipped). A key covering the whole sequence is EXACT; a key ending inside it
     * is NOT_EXACT over the whole sequence; no key makes the sequence plain. Returns the index
     * after the consumed codepoints.
     */
    private fun emoji(cps: IntArray, i: Int, keys: Keys, out: MutableList<Found>): Int {
        // The !! holds because field calls this only after startsEmoji succeeded at i; start.end
        // is the index just past the sequence.
        val start = EmojiSequences.at(cps, i)!!
        val bases = mutableListOf<String>()
        val ends = mutableListOf<Int>()
        val sb = StringBuilder()
        var j = i
        // For cps [A, FE0F, B], bases becomes "A","AB" and ends 1,3; collection stops after
        // longestEmoji bases, since no key has more codepoints, and it may run past start.end into
        // following codepoints.
        while (j < cps.size && bases.size < keys.longestEmoji) {
            if (!EmojiSequences.isSelector(cps[j])) {
                sb.appendCodePoint(cps[j]); bases += sb.toString(); ends += j + 1
            }
            j++
        }
        var k = bases.size
        // Longest prefix first, shrinking k until a key matches.
        while (k > 0) {
            val row = keys.emojis[bases[k - 1]] ?: run { k--; continue }
            // Variation selectors right after the matched key belong to it.
            var end = ends[k - 1]
            while (end < cps.size && EmojiSequences.isSelector(cps[end])) end++
            val keyText = text(cps, i, end)
            // If the key, with its trailing selectors, reaches or passes the sequence end, it is
            // EXACT and scanning resumes at end, which may lie beyond start.end.
            if (end >= start.end) out += Found.Exact(row, keyText)
            else out += Found.NotExact(row, keyText, text(cps, i, start.end))
            return if (end >= start.end) end else start.end
        }
        out += Found.Plain(text(cps, i, start.end)); return start.end
    }

    /**
     * Resolves one separator- and emoji-free chunk to words and plain text. A case-folded whole
     * chunk matching a word is EXACT; otherwise the chunk is scanned for contained words.
     */
    private fun stretch(chunk: String, keys: Keys, out: MutableList<Found>) {
        val lower = chunk.lowercase()
        // Lowercasing that changes length (as with a dotted capital I) would misalign offsets
        // between lower and chunk, so such a chunk stays plain.
        if (lower.length != chunk.length) { out += Found.Plain(chunk); return }
        keys.words[lower]?.let { out += Found.Exact(it, chunk); return }
        // No exact whole-chunk word: scan for contained words. No word at all → plain.
        val hits = occurrences(lower, keys)
        if (hits.isEmpty()) { out += Found.Plain(chunk); return }
        // Only a single tiling is trusted; zero or several fall through to clustering.
        val tile = tiling(lower.length, hits)
        if (tile != null) {
            // A unique tiling: every word keeps EXACT coverage with the chunk's own casing.
            for (h in tile) out += Found.Exact(h.row, chunk.substring(h.start, h.end))
            return
        }
        // No unique tiling: overlapping hits form clusters. A single hit is NOT_EXACT; several hits
        // are AMBIGUOUS, listing their rows longest hit first, then by position. Text between
        // clusters stays plain.
        var from = 0
        for (cluster in clusters(hits)) {
            // A cluster spans from its earliest start to its furthest end.
            val start = cluster.minOf { it.start }
            val end = cluster.maxOf { it.end }
            if (start > from) out += Found.Plain(chunk.substring(from, start))
            out += if (cluster.size == 1) {
                Found.NotExact(cluster[0].row, chunk.substring(start, end), chunk)
            } else {
                val ordered = cluster.sortedWith(
                    compareByDescending<Hit> { it.end - it.start }.thenBy { it.start }
                )
                // distinct drops a row reached by more than one hit in the cluster, keeping its
                // first place in the ordering.
                Found.Ambiguous(ordered.map { it.row }.distinct(), chunk.substring(start, end), chunk)
            }
            // Clusters arrive sorted and never overlap each other, so from only moves forward.
            from = end
        }
        if (from < chunk.length) out += Found.Plain(chunk.substring(from))
    }

    /** A word key found at [start, end) of the lower-cased chunk. */
    private class Hit(val start: Int, val end: Int, val row: TableRow)

    /** Every word key found anywhere in [lower], at most 24 characters long, longest first per offset. */
    private fun occurrences(lower: String, keys: Keys): List<Hit> {
        val out = mutableListOf<Hit>()
        for (i in lower.indices) {
            // Lengths are in chars; a word key longer than 24 is found only as a whole chunk in
            // stretch.
            val maxLen = minOf(KeyRule.WORD_MAX, lower.length - i)
            for (len in maxLen downTo 1) {
                // Several keys starting at one offset all become hits, longest first.
                val row = keys.words[lower.substring(i, i + len)] ?: continue
                out += Hit(i, i + len, row)
            }
        }
        return out
    }

    /** Exact cover of [0,n) by non-overlapping [hits]; null unless exactly one such cover exists. */
    private fun tiling(n: Int, hits: List<Hit>): List<Hit>? {
        val byStart = hits.groupBy { it.start }
        // count[i] = number of tilings OF THE SUFFIX [i,n) into hits (capped at 2 — we only need
        // 0, 1, or "ambiguous"); chosen[i] = a first hit of a tiling of that suffix.
        val count = IntArray(n + 1)
        val chosen = arrayOfNulls<Hit>(n + 1)
        count[n] = 1
        for (i in n - 1 downTo 0) {
            var c = 0
            // Each hit adds the tiling count of the suffix after it; chosen keeps the last hit
            // whose suffix is tileable. For "ab" with hits a, b and ab, count[1]=1 and count[0]
            // reaches 2, so the result is null; without ab, count[0]=1 and the walk yields a then
            // b.
            for (h in byStart[i] ?: emptyList()) {
                val tail = count[h.end]
                if (tail == 0) continue
                c += tail
                chosen[i] = h
                // Two is enough to know the cover is not unique, so the rest are skipped.
                if (c >= 2) break
            }
            count[i] = minOf(c, 2)
        }
        if (count[0] != 1) return null
        val out = mutableListOf<Hit>()
        var at = 0
        while (at < n) {
            // When count[0] is 1, every chosen hit on this walk leads to a suffix with exactly one
            // tiling, so the !! cannot fail.
            val h = chosen[at]!!
            out += h
            at = h.end
        }
        return out
    }

    /** Group hits into clusters linked by overlap; directly adjacent hits stay in separate clusters. */
    private fun clusters(hits: List<Hit>): List<List<Hit>> {
        // Sorting by start, then longer first, makes each cluster open with its widest hit at that
        // position.
        val sorted = hits.sortedWith(compareBy<Hit> { it.start }.thenByDescending { it.end })
        val out = mutableListOf<MutableList<Hit>>()
        var from = -1
        for (h in sorted) {
            // from is the furthest end seen so far; [0,3) then [3,5) open two clusters, while
            // [0,3) then [2,4) share one and push from to 4.
            if (out.isEmpty() || h.start >= from) { out += mutableListOf(h); from = h.end }
            else { out.last() += h; from = maxOf(from, h.end) }
        }
        return out
    }

    private fun mergePlain(pieces: List<Found>): List<Found> {
        val out = mutableListOf<Found>()
        var i = 0
        while (i < pieces.size) {
            val f = pieces[i]
            if (f !is Found.Plain) { out += f; i++; continue }
            // Consecutive plain pieces glue together, absorbing a separator run that lies
            // between two plain pieces.
            val run = StringBuilder(f.text)
            var j = i + 1
            while (true) {
                // Plain "x", separator " ", plain "y", then an exact match yields plain "x y"
                // followed by the match; a separator not followed by plain text stays its own
                // piece.
                if (j < pieces.size && pieces[j] is Found.Plain) {
                    run.append((pieces[j] as Found.Plain).text); j++
                } else if (j < pieces.size && pieces[j] is Found.Separator &&
                    j + 1 < pieces.size && pieces[j + 1] is Found.Plain
                ) {
                    run.append((pieces[j] as Found.Separator).text).append((pieces[j + 1] as Found.Plain).text); j += 2
                } else break
            }
            out += Found.Plain(run.toString()); i = j
        }
        return out
    }

    private class Keys(rows: List<TableRow>) {
        /**
         * longestEmoji counts codepoints of the stripped key, the same unit as bases in emoji.
         */
        val emojis = HashMap<String, TableRow>()        // keyed by VARIATION-SELECTOR-STRIPPED glyph
        val words = HashMap<String, TableRow>()
        var longestEmoji = 0
        init {
            for (row in rows) when (val k = row.key) {
                is Key.Emoji -> {
                    val p = plain(k.text)
                    emojis[p] = row
                    longestEmoji = maxOf(longestEmoji, p.codePointCount(0, p.length))
                }
                is Key.Word -> words[k.text.lowercase()] = row
            }
        }
    }
}
