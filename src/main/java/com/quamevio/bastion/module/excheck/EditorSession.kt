/*
 * Holds the editor card's state as Compose snapshot state on one process-wide object, so screens
 * read and write it directly and recompose when it changes. Work that touches the table runs in an
 * IO coroutine scope, and its results come back through a main-looper Handler, so state changes
 * from that work land on the main thread after it finishes. An import runs in order: read,
 * fromOther or fromHeld feed look, which builds an Import. In a merge, rows are picked and
 * pickDone builds the plan. Then answer, answerPicked and stepBack walk its conflicts, and apply
 * writes the result and clears the import. The loaded key, meaning and settings are baselines that
 * the changed and unsaved flags compare against.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.icu.lang.UCharacter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.module.excheck.files.Candidate
import com.quamevio.bastion.module.excheck.files.Choice
import com.quamevio.bastion.module.excheck.files.Conflict
import com.quamevio.bastion.module.excheck.files.ImportPlanner
import com.quamevio.bastion.module.excheck.files.ImportResult
import com.quamevio.bastion.module.excheck.files.MergePlan
import com.quamevio.bastion.module.excheck.files.ReplacePlan
import com.quamevio.bastion.module.excheck.files.SettingDifference
import com.quamevio.bastion.module.excheck.files.SettingSamples
import com.quamevio.bastion.module.excheck.files.TableFile
import com.quamevio.bastion.module.excheck.files.TableFiles
import com.quamevio.bastion.module.excheck.table.EmojiField
import com.quamevio.bastion.module.excheck.table.EmojiPicker
import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.LinkRules
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.Refusal
import com.quamevio.bastion.module.excheck.table.ReleaseWords
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.TableSettings
import com.quamevio.bastion.module.excheck.table.TableSnapshot
import com.quamevio.bastion.module.excheck.table.Tables
import com.quamevio.bastion.module.excheck.table.TimeFormat
import com.quamevio.bastion.module.excheck.table.Verdict
import com.quamevio.bastion.module.excheck.table.Warning
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The editor card's state.
 */
object EditorSession {

    /**
     * Intent action and extra names; nothing inside this object reads them.
     */
    const val ACTION_EDIT = "com.quamevio.bastion.module.excheck.action.EDIT"
    const val EXTRA_RECORD = "com.quamevio.bastion.module.excheck.extra.RECORD"

    /**
     * Chooses which field key() reads: the emoji field in EMOJI, the typed word in WORD.
     */
    enum class Mode { EMOJI, WORD }

    /** Where a table being imported comes from. */
    enum class Origin { FILE, OTHER, HELD }

    /**
     * Both the emoji field and the word keep their values across mode changes; only the one the
     * mode selects counts for key(), checks and saves.
     */
    var mode: Mode by mutableStateOf(Mode.EMOJI)
    var emojiField: EmojiField by mutableStateOf(EmojiField())
    var word: String by mutableStateOf("")
    var meaning: String by mutableStateOf("")
    var tab: EmojiPicker.Tab by mutableStateOf(EmojiPicker.Tab.ALERTS)

    /** A question waiting to be answered before the card moves on. */
    interface Ask {
        // Carries the record to open once the question is answered.
        data class EditRow(val recordId: String) : Ask
        data object Leave : Ask
    }

    /**
     * Null when no question is pending; left and reset clear it.
     */
    var asking: Ask? by mutableStateOf(null)

    /** The emoji the working copy holds. */
    val emoji: String get() = emojiField.key

    /**
     * Result of the last check, posted after the background call, so it can trail the typing; null
     * when key and meaning are both blank. A refusal here blocks canSaveUnsaved for a changed
     * card.
     */
    var verdict: Verdict? by mutableStateOf(null)

    /** The last outcome, shown on the status line. */
    private val status = StatusLine()
    /**
     * Reading returns status.text and writing goes through status.say.
     */
    var outcome: String
        get() = status.text
        set(value) = status.say(value)

    /** What awaits a confirmation, if anything. */
    var confirming: String? by mutableStateOf(null)

    /** The picker's query. */
    var search: String by mutableStateOf("")

    /** The table's settings as edited, not yet saved. */
    var delimiter: String by mutableStateOf("//")
    /**
     * Together with delimiter and time these make the TableSettings that settingsChanged compares
     * with settingsAsLoaded.
     */
    var joinE: String by mutableStateOf("")
    var joinW: String by mutableStateOf("")
    var time: TimeFormat by mutableStateOf(TimeFormat.ZULU)
    /**
     * Set when saveSettings is refused and cleared by loadSettings. While it is set, changed
     * settings block canSaveUnsaved.
     */
    var settingsRefusal: Refusal? by mutableStateOf(null)

    /** The settings as last loaded, to tell whether they changed. */
    private var settingsAsLoaded: TableSettings? = null

    /** Whether a read table is merged into ours rather than replacing it. */
    var merge: Boolean by mutableStateOf(false)

    /**
     * A read table, from being looked at to being applied.
     */
    data class Import(
        val name: String?,
        val file: TableFile,
        val replace: ReplacePlan?,
        val mergePlan: MergePlan?,
        /** The conflict being answered. */
        val step: Int = 0,
        val origin: Origin = Origin.FILE,
        /** The rows offered for picking in a merge. */
        val candidates: List<Candidate> = emptyList(),
        /** Our table, as it stood when it was laid out. */
        val table: TableSnapshot? = null,
        /** Our rows' links, keyed by record id. */
        val links: Map<String, List<LinkRef>> = emptyMap(),
    ) {
        /** How the other side is named in the questions. */
        val theirs: String
            get() = when (origin) {
                // A file is always named this way; OTHER and HELD use the table's name, or "the
                // other table" when the name is null. For example, a name of "Alpha" gives
                // "Alpha's".
                Origin.FILE -> "the file's"
                else -> "${name ?: "the other table"}'s"
            }
        /** Neither plan yet: rows are still being picked. */
        val picking: Boolean get() = replace == null && mergePlan == null
    }
    /**
     * Non-null from look until apply, cancelImport, left or reset. While it is set, unsaved is
     * true and canSaveUnsaved is false. The backticks are needed because import is a Kotlin
     * keyword.
     */
    var `import`: Import? by mutableStateOf(null)

    /** What export writes. */
    var exportKind: TableFiles.Kind by mutableStateOf(TableFiles.Kind.EXCHECK)
    /** Whether export writes JSON. */
    var exportJson: Boolean by mutableStateOf(false)

    /** The answers given, keyed by conflict id. */
    val choices = mutableStateMapOf<Int, Choice>()

    /** The ids of the candidates picked for a merge. */
    var picked by mutableStateOf<Set<String>>(emptySet())

    /** Where a pending table comes from. */
    var pendingSource: Origin? by mutableStateOf(null)

    /** The links kept for conflicts answered by ticking them, keyed by conflict id. */
    val linkPicks = mutableStateMapOf<Int, Set<LinkRef>>()

    /** Posts state changes to the main thread. */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * With a SupervisorJob, one failed launch does not cancel the scope, so later calls still run.
     * Nothing cancels this scope.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The key + meaning a record was loaded with — to tell a change from no change. */
    internal var loadedKey = ""
    /**
     * Baselines for cardChanged: set by load and by a successful save, and emptied by clearCard.
     */
    internal var loadedMeaning = ""

    /** The own table's editor when the host allows editing, the shared one otherwise. */
    internal fun editor(context: Context): TableEditor =
        when {
            // Always given the application context, never the caller's.
            HostFacts.access.canEdit -> TableEditor.own(context.applicationContext)
            else -> TableEditor.get(context.applicationContext)
        }

    /** Every row's links, keyed by record id. */
    private suspend fun linksByRow(editor: TableEditor): Map<String, List<LinkRef>> =
        editor.snapshot().rows.associate { row -> row.recordId to editor.linksOf(row.recordId) }

    /**
     * In WORD mode this is the raw typed text, untrimmed.
     */
    fun key(): String = if (mode == Mode.EMOJI) emoji else word

    /**
     * Looks the row up by record id on IO through loadRecord; an unknown id changes nothing. The
     * mode follows the row's key, and the baselines are taken from key() after that, so
     * cardChanged is false right after a load.
     */
    fun load(context: Context, recordId: String) {
        background.launch { loadRecord(context, recordId) }
    }

    /**
     * Sets the baseline and every edited field to the same values, which makes settingsChanged
     * false and drops any old refusal.
     */
    fun loadSettings(settings: TableSettings) {
        settingsAsLoaded = settings
        delimiter = settings.delimiter
        joinE = settings.joinE
        joinW = settings.joinW
        time = settings.time
        settingsRefusal = null
    }

    /**
     * Key and meaning are read before launching, so the check uses the values at call time. Both
     * blank clears the verdict at once, without calling the editor.
     */
    fun check(context: Context) {
        val key = key()
        val meaning = meaning
        if (key.isBlank() && meaning.isBlank()) {
            verdict = null
            return
        }
        background.launch { EditorCheck(context, key, meaning).run() }
    }

    /**
     * Builds a new field through EmojiField.pick; the lambda passed to shortName returns its
     * argument unchanged.
     */
    fun pick(emoji: String) {
        emojiField = emojiField.pick(emoji, EmojiPicker.shortName(emoji, UCharacter::getName))
    }

    /**
     * Key and meaning are captured here; saveRow reports the outcome and clears the card once a
     * row was added or changed.
     */
    fun save(context: Context) {
        val key = key()
        val meaning = meaning
        background.launch { saveRow(context, key, meaning) }
    }

    /**
     * Puts a space before each message so the result can be appended to a sentence. For example,
     * ["A.", "B."] gives " A. B.", and an empty list gives "".
     */
    internal fun warnings(list: List<Warning>): String = list.joinToString("") { " " + it.message }

    /**
     * The confirmation is dropped before the call, so the prompt closes at once. EditorDelete
     * shows the outcome, clears the card unless refused, then settles the pending unlinks
     * through the route.
     */
    fun delete(context: Context, route: HostRoute?, recordId: String) {
        confirming = null
        background.launch { EditorDelete(context, recordId, route).run() }
    }

    /**
     * Same shape as delete, but for the whole table.
     */
    fun clearAll(context: Context, route: HostRoute?) {
        confirming = null
        background.launch { EditorClearAll(context, route).run() }
    }

    /**
     * The top-level saveSettings posts the refusal and the outcome line; after it, with no
     * refusal, loadSettings makes the saved settings the new baseline. On a refusal the edited
     * fields stay as typed.
     */
    fun saveSettings(context: Context) {
        val settings = TableSettings(delimiter, joinE, joinW, time)
        background.launch {
            saveSettings(context, settings)
            main.post { if (settingsRefusal == null) loadSettings(settings) }
        }
    }

    /**
     * Merging needs both the merge toggle and edit rights, checked at call time. An unreadable
     * file only sets the outcome and leaves any current import alone. The name passed on is the
     * URI's last path segment, which may be null.
     */
    fun read(context: Context, uri: Uri) {
        val app = context.applicationContext
        val merging = merge && HostFacts.access.canEdit
        background.launch {
            val file = TableFiles.read(app, uri)
            if (file == null) {
                main.post { outcome = "The file could not be read." }
                return@launch
            }
            look(app, uri.lastPathSegment, file, merging, Origin.FILE)
        }
    }

    /**
     * Unlike read, merging is passed through as given, without checking edit rights. When there is
     * no other table, it returns with no outcome message.
     */
    fun fromOther(context: Context, merging: Boolean) {
        val app = context.applicationContext
        background.launch {
            val (name, file) = Releases.get(app).otherTable() ?: return@launch
            look(app, name, file, merging, Origin.OTHER)
        }
    }

    /**
     * When nothing is held, it returns with no outcome message.
     */
    fun fromHeld(context: Context, merging: Boolean) {
        val app = context.applicationContext
        background.launch {
            val (name, file) = Releases.get(app).held() ?: return@launch
            look(app, name, file, merging, Origin.HELD)
        }
    }

    /** Lays a read table beside ours: as candidates to pick when merging, as a plan when replacing. */
    internal suspend fun look(app: Context, name: String?, file: TableFile, merging: Boolean, origin: Origin) {
        // The snapshot and links taken here are stored in the Import, and pickDone later plans
        // against them. applyToOwn takes a fresh snapshot instead.
        val editor = editor(app)
        val snapshot = editor.snapshot()
        val links = linksByRow(editor)
        // A merge starts with neither plan, so picking is true until pickDone. A replace is
        // planned at once and has no candidates.
        val now = if (merging) {
            Import(name, file, null, null, origin = origin,
                candidates = ImportPlanner.candidates(snapshot, file, links), table = snapshot, links = links)
        } else {
            Import(name, file, ImportPlanner.planReplace(snapshot, file), null, origin = origin,
                table = snapshot, links = links)
        }
        // Clears the previous import's answers, preselects every candidate, and sets the merge
        // toggle to the way this import was laid out.
        main.post {
            choices.clear()
            linkPicks.clear()
            picked = now.candidates.map { it.id }.toSet()
            merge = merging
            `import` = now
            outcome = ""
        }
    }

    /**
     * Leaves picked as is; the next look resets it.
     */
    fun cancelImport() {
        `import` = null
        choices.clear()
        linkPicks.clear()
        outcome = "Nothing was loaded."
    }

    /**
     * Works only on a merge plan. It answers the current conflict, or every conflict from the
     * current one to the end when toAll is set.
     */
    fun answer(choice: Choice, toAll: Boolean) {
        val now = `import` ?: return
        val conflicts = now.mergePlan?.conflicts ?: return
        // For example, at step 2 of 5, a single answer covers index 2 and toAll covers indexes 2
        // to 4.
        val end = if (toAll) conflicts.size else now.step + 1
        for (index in now.step until end) {
            // BOTH only answers link conflicts.
            if (choice != Choice.BOTH || conflicts[index] is Conflict.Links) {
                choices[conflicts[index].id] = choice
            }
        }
        // Example: conflicts [Row, Links, Setting, Links] at step 0, answered BOTH to all. Indexes
        // 1 and 3 get BOTH, and nextUnanswered from 1 skips index 1 and stops at 2, the Setting.
        // Any other answer to all moves step to 4, past the end.
        val next = if (!toAll || choice == Choice.BOTH) nextUnanswered(conflicts, now.step + 1) else conflicts.size
        `import` = now.copy(step = next)
    }

    /** The first conflict from [from] on that is not a link conflict already kept both ways. */
    private fun nextUnanswered(conflicts: List<Conflict>, from: Int): Int =
        (from until conflicts.size).firstOrNull { index ->
            !(conflicts[index] is Conflict.Links && choices[conflicts[index].id] == Choice.BOTH)
        } ?: conflicts.size

    /**
     * Removing an id that is absent, or adding one twice, leaves the set as it was.
     */
    fun togglePick(id: String) {
        picked = if (id in picked) picked - id else picked + id
    }

    /**
     * Selecting all with no import gives an empty set.
     */
    fun pickAll(all: Boolean) {
        picked = if (all) `import`?.candidates.orEmpty().map { it.id }.toSet() else emptySet()
    }

    /**
     * Needs the table stored by look. The answers are cleared because the new plan brings its own
     * conflict ids, and walking starts from 0. After this, picking is false even if the plan has
     * no conflicts.
     */
    fun pickDone() {
        val now = `import` ?: return
        val table = now.table ?: return
        choices.clear()
        linkPicks.clear()
        `import` = now.copy(
            mergePlan = ImportPlanner.planMerge(table, now.file, now.links, picked),
            step = 0,
        )
    }

    /**
     * Puts the file's value for this one setting onto our settings and returns the first resulting
     * difference. Samples use the keys of both tables and the current time. Returns null with no
     * import or no stored table.
     */
    fun difference(conflict: Conflict.Setting): SettingDifference? {
        val now = `import` ?: return null
        val settings = now.table?.settings ?: return null
        return SettingSamples.differences(
            settings,
            SettingSamples.with(settings, conflict.name, conflict.files),
            keysOf(now),
            System.currentTimeMillis(),
        ).firstOrNull()
    }

    /**
     * Compares our stored settings with the ones the replace plan would bring; the list is empty
     * outside a replace.
     */
    fun replaceDifferences(): List<SettingDifference> {
        val now = `import` ?: return emptyList()
        val replace = now.replace ?: return emptyList()
        val settings = now.table?.settings ?: return emptyList()
        return SettingSamples.differences(settings, replace.settings, keysOf(now), System.currentTimeMillis())
    }

    private fun keysOf(now: Import): List<Key> =
        now.table?.rows.orEmpty().map { it.key } + now.file.rows.map { it.key }

    /**
     * Records PICK and the ticked links for the current conflict; an empty set is recorded too. It
     * then moves past any link conflicts already kept both ways.
     */
    fun answerPicked(picked: Set<LinkRef>) {
        val now = `import` ?: return
        val conflicts = now.mergePlan?.conflicts ?: return
        val conflict = conflicts.getOrNull(now.step) ?: return
        choices[conflict.id] = Choice.PICK
        linkPicks[conflict.id] = picked
        `import` = now.copy(step = nextUnanswered(conflicts, now.step + 1))
    }

    /**
     * Only moves back one and keeps all answers; step never goes below 0. It can land on a link
     * conflict kept both ways, which forward moves pass over.
     */
    fun stepBack() {
        val now = `import`
        if (now != null && now.step > 0) {
            `import` = now.copy(step = now.step - 1)
        }
    }

    /**
     * Does nothing while rows are still being picked. EditorApply checks in order: without edit
     * rights the file loads through the releases; a held table without a merge plan goes through
     * heldReplace; anything else goes to our own table.
     */
    fun apply(context: Context, route: HostRoute?) {
        val now = `import`?.takeUnless { it.picking } ?: return
        val app = context.applicationContext
        background.launch { EditorApply(app, now, route).run() }
    }

    /** Loads the file into the active table through the releases; null after a refusal. */
    internal suspend fun memberLoad(app: Context, now: Import): String? {
        // A non-null result from loadFile is the refusal text shown to the user.
        val slot = Tables.active(app)
        val refusal = Releases.get(app).loadFile(slot, now.file, now.name)
        if (refusal != null) {
            main.post { outcome = refusal }
            return null
        }
        // For example: "Loaded Alpha into the … table: it replaces the whole table.", with the
        // slot's label in place of the dots.
        return "Loaded ${now.name ?: "the file"} into the ${SlotNames.label(slot, Tables.role(app))} table: it replaces the whole table."
    }

    /** Replaces the table with the held one; null after a refusal. */
    internal suspend fun heldReplace(app: Context): String? =
        when (val answer = Releases.get(app).replaceWithHeld()) {
            is Releases.Answer.Replaced ->
                "Replaced your table with the one held for you. " + ReleaseWords.counts(answer.counts)
            is Releases.Answer.Refused -> {
                val reason = answer.reason
                main.post { outcome = reason }
                null
            }
            else -> "Nothing is held for you any more."
        }

    /** Merges or replaces into our own table; null after a refusal. */
    internal suspend fun applyToOwn(app: Context, now: Import, route: HostRoute?): String? {
        // Plans against a fresh snapshot, not the one stored in the Import.
        val editor = editor(app)
        val snapshot = editor.snapshot()
        // Copies of the answers and ticked links are passed, not the state maps themselves.
        val (done, refusal) = if (now.mergePlan != null) {
            ImportPlanner.merge(snapshot, now.file, now.mergePlan, choices.toMap(), linkPicks.toMap())
        } else {
            ImportPlanner.replace(snapshot, now.file)
        }
        // A null result means nothing is written; the refusal's message is shown, or the fallback
        // text when there is none.
        if (done == null) {
            main.post { outcome = refusal?.message ?: "The file could not be loaded." }
            return null
        }
        // Other tables get their name in front, for example "From Alpha: " followed by the
        // planner's summary.
        val result = if (now.origin == Origin.FILE) done else done.copy(summary = "From ${now.name ?: "the other table"}: ${done.summary}")
        val merging = now.mergePlan != null
        // The file's own update time comes first, then a time read from its name.
        val updated = now.file.updated ?: TableFiles.timeInName(now.name)
        // The time passed is now when merging or when no time is known, and the file's time
        // otherwise. The last argument is true only for a replace with no known time.
        val applied = editor.importTable(
            HostFacts.access,
            result,
            merging,
            if (merging || updated == null) System.currentTimeMillis() else updated,
            !merging && updated == null,
        )
        if (applied is Outcome.Refused) {
            main.post { outcome = applied.refusal.message }
            return null
        }
        // A held table is reported as merged only after the import was accepted.
        if (now.origin == Origin.HELD) {
            Releases.get(app).heldMerged()
        }
        // Makes the edited fields and the baseline match the settings just written.
        main.post { loadSettings(result.settings) }
        // The links sentence begins with a space, or is empty, so it joins the summary directly.
        return result.summary + giveLinks(editor, result, route)
    }

    /** Hands the imported rows' links to the host; the text says how that went. */
    suspend fun giveLinks(editor: TableEditor, result: ImportResult, route: HostRoute?): String {
        // Only rows whose links are non-null and non-empty are handed on; with none, nothing is
        // added to the summary.
        val linked = result.rows.filter { !it.links.isNullOrEmpty() }
        if (linked.isEmpty()) return ""
        // With no route, or links not granted, nothing is sent and every linked row is counted as
        // not applied.
        if (route == null || !HostFacts.linksGranted) {
            return " The links of ${linked.size} ${if (linked.size == 1) "row were" else "rows were"} not applied: Links are not allowed for EXCHECK in BASTION. To allow them: BASTION, Tools, hold EXCHECK's card, Module details."
        }
        var failed = 0
        for (row in linked) {
            val links = row.links.orEmpty()
            val id = editor.slot.idOf(row.key)
            // A status of 0 counts as taken. Only then are the links passed to linksFromFile; any
            // other status counts the row as failed.
            val status = HostRoute.status(route) { host -> host.setLinks(id, refsBundle(links)).status }
            if (status == 0) {
                editor.linksFromFile(id, links)
            } else {
                failed++
            }
        }
        // For example, 3 linked rows with 1 failure give " BASTION did not take the links of 1
        // row."
        if (failed == 0) {
            return " Links of ${linked.size} ${if (linked.size != 1) "rows" else "row"} given to BASTION."
        }
        return " BASTION did not take the links of $failed ${if (failed != 1) "rows" else "row"}."
    }

    /**
     * Names the file after the table's last update time, or the current time when it has none.
     */
    suspend fun exportName(context: Context): String {
        val snapshot = editor(context).snapshot()
        return TableFiles.fileName(snapshot.lastUpdated ?: System.currentTimeMillis(), exportKind, exportJson)
    }

    /**
     * Kind and format are read before launching, so later changes do not affect this write. A null
     * refusal reports success.
     */
    fun export(context: Context, uri: Uri) {
        val app = context.applicationContext
        val kind = exportKind
        val json = exportJson
        background.launch {
            val snapshot = editor(app).snapshot()
            val refusal = TableFiles.write(app, uri, snapshot, kind, json)
            main.post { outcome = refusal ?: "Exported." }
        }
    }

    /**
     * Switching mode changes key(), so it alone can make the card count as changed.
     */
    val cardChanged: Boolean
        get() = key() != loadedKey || meaning != loadedMeaning

    /**
     * Stays false until settings have been loaded once.
     */
    val settingsChanged: Boolean
        get() = settingsAsLoaded?.let { it != TableSettings(delimiter, joinE, joinW, time) } ?: false

    val unsaved: Boolean
        get() = cardChanged || settingsChanged || `import` != null

    /**
     * Example: a changed card with a blank meaning returns false. Unchanged settings, or changed
     * ones without a refusal, pass the last check.
     */
    val canSaveUnsaved: Boolean
        get() {
            if (`import` != null) return false
            if (cardChanged && (verdict?.refusal != null || key().isBlank() || meaning.isBlank())) return false
            return !settingsChanged || settingsRefusal == null
        }

    /**
     * The two saves run independently, and each posts its own result.
     */
    fun saveUnsaved(context: Context) {
        if (cardChanged) save(context)
        if (settingsChanged) saveSettings(context)
    }

    /**
     * Keeps the mode, outcome, settings and any import.
     */
    fun clearCard() {
        emojiField = EmojiField()
        word = ""
        meaning = ""
        loadedKey = ""
        loadedMeaning = ""
        verdict = null
    }

    /**
     * Throws away unsaved settings edits by reloading the baseline. The mode, outcome, export
     * options and pendingSource are kept.
     */
    fun left() {
        clearCard()
        confirming = null
        search = ""
        merge = false
        `import` = null
        choices.clear()
        linkPicks.clear()
        picked = emptySet()
        settingsRefusal = null
        settingsAsLoaded?.let { loadSettings(it) }
        asking = null
    }

    /**
     * Unlike left, this also resets the mode, outcome and export options. The settings fields,
     * their baseline and pendingSource are not touched.
     */
    fun reset() {
        mode = Mode.EMOJI
        emojiField = EmojiField()
        word = ""
        meaning = ""
        loadedKey = ""
        loadedMeaning = ""
        asking = null
        verdict = null
        outcome = ""
        confirming = null
        search = ""
        merge = false
        `import` = null
        choices.clear()
        linkPicks.clear()
        picked = emptySet()
        settingsRefusal = null
        exportKind = TableFiles.Kind.EXCHECK
        exportJson = false
    }

    /**
     * The other side is named from the current import, falling back to "the file's".
     */
    fun describe(conflict: Conflict): String = when (conflict) {
        is Conflict.Setting ->
            "${conflict.name.label}: ${conflict.name.explanation} Keep yours, or take ${`import`?.theirs ?: "the file's"}?"
        is Conflict.Links ->
            "${conflict.key.text} has links in both: yours \u2014 ${LinkRules.kinds(conflict.mine)}; " +
                "${`import`?.theirs ?: "the file's"} \u2014 ${LinkRules.kinds(conflict.files)}" +
                ". Keep yours, take theirs, keep both, or tick the links to keep."
        is Conflict.Row -> buildString {
            // The naming is capitalised and its "'s" dropped: "the file's" becomes "The file", and
            // "alpha's" becomes "Alpha".
            val theirs = (`import`?.theirs ?: "the file's").replaceFirstChar { it.uppercase() }.removeSuffix("'s")
            append("$theirs has ${conflict.file.key.text} = ${conflict.file.meaning}.")
            // Added only when our table has a row for this key.
            conflict.mine?.let { mine ->
                append(" The table has ${mine.key.text} = ${mine.meaning}.")
            }
            // Added when another row of ours already has this meaning.
            conflict.holder?.let { holder ->
                append(" The table gives this meaning to ${holder.key.text}; taking the file's removes ${holder.key.text}.")
            }
        }
    }
}
