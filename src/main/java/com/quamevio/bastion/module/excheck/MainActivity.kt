/*
 * Runs every screen of the module in one Compose activity and shows a gate screen until a host
 * service reports that content may be shown. The host's standing is read on a single background
 * executor through HostConnection and posted back to the main thread, where PanelGateRule settles
 * it against the shown gate and starts or stops a five-second silence clock. Intents pick the
 * first screen and whether leaving should send the task back; both are saved across recreation.
 * onStart wires the connection's listeners and reads the standing, and onStop unwires them and
 * resets the gate, so every start begins from CONNECTING.
 */
package com.quamevio.bastion.module.excheck

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.module.excheck.decode.DecodeSession
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.Tables
import java.util.concurrent.Executors

// One activity for every screen of the module: the shown screen is state, switched in place.
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate after take(intent) has run; refresh, read, askHost and the route all
     * use it, so none of them may run before onCreate.
     */
    private lateinit var connection: HostConnection

    // Host calls run here, off the main thread.
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Holds the silence clock's delayed runnable; removeCallbacks only cancels it when it goes
     * through this same handler.
     */
    private val main = Handler(Looper.getMainLooper())

    // Whether the activity is between onStart and onStop; late answers are dropped otherwise.
    private var started = false

    // Whether the silence clock is running for the shown gate.
    private var waiting = false

    // Opened from the panel: leaving the screen sends the task back.
    private var fromPanel = false

    // What the host allows to be shown; anything but CONTENT shows the gate screen.
    private var gate by mutableStateOf(Gate.CONNECTING)

    // Theme colours told by the host, by role name.
    private var palette by mutableStateOf<Map<String, Int>>(emptyMap())

    // Whether the host's theme is dark.
    private var dark by mutableStateOf(true)

    // The host calls back once the access request has been answered; the standing is read again.
    private val accessCallback = object : IHostCallback.Stub() {
        // refresh only queues work on io and posts the result back, so this works on whichever
        // thread delivers the callback.
        override fun onResult(result: Bundle?) = refresh()
    }

    // File pickers; they have to be registered before the activity starts.
    private val openTable =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) EditorSession.read(this, uri) }

    /**
     * saveText and saveJson differ only in the MIME type given to the picker; both hand the chosen
     * uri to EditorSession.export, and a cancelled picker gives null and does nothing.
     */
    private val saveText =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri -> if (uri != null) EditorSession.export(this, uri) }

    private val saveJson =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> if (uri != null) EditorSession.export(this, uri) }

    // A table file read for recovery.
    private val openForRecovery =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) RecoverySession.read(this, uri)
        }

    // The pickers as the screens see them.
    private val files = object : FilePickers {
        // A picked file goes to EditorSession.read through openTable's callback.
        override fun open() {
            openTable.launch(TABLE_FILE_TYPES)
        }

        // The json flag only chooses which registered launcher runs; name is the suggested file
        // name.
        override fun save(name: String, json: Boolean) {
            (if (json) saveJson else saveText).launch(name)
        }

        // A private property keeps its anonymous object type, so this extra method is reachable as
        // files::openForANewTable in onCreate; the picked file goes to RecoverySession, not the
        // editor.
        fun openForANewTable() {
            openForRecovery.launch(TABLE_FILE_TYPES)
        }
    }

    /**
     * Changed only through setScreen; Compose recomposes the screen switch in setContent whenever
     * it changes.
     */
    private var shownScreen by mutableStateOf(Screen.MAIN)

    // Host calls and launch handles for the screens.
    private val route = object : HostRoute {
        // A null result from the connection passes straight through to the screen.
        override fun <T> call(block: (IBastionHost) -> T): T? = connection.call(block)
        // For example, an answer with a launch handle returns 0 at once while the handle is
        // started on the UI thread; an answer without one returns whatever status Bundle.status reads
        // from it.
        override fun start(host: IBastionHost, answer: Bundle): Int {
            val handle = HostConnection.launchHandle(answer)
                ?: return answer.status // No handle: the answer's own status.
            runOnUiThread { HostConnection.startHandle(this@MainActivity, handle) }
            return 0 // Accepted: the host's screen is being launched.
        }
    }

    /**
     * Needed for WindowInsets.isImeVisible in the search back handler.
     */
    @OptIn(ExperimentalLayoutApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        savedInstanceState?.let { MessageSession.restore(it) } // The message session's state survives recreation.

        // A fresh start follows the intent; a recreated one returns to the saved screen.
        if (savedInstanceState == null) {
            take(intent)
        } else {
            // A missing key reads as 0, which is MAIN; an ordinal outside Screen.entries also
            // falls back to MAIN.
            setScreen(Screen.entries.getOrNull(savedInstanceState.getInt(SAVED_SCREEN)) ?: Screen.MAIN)
            fromPanel = savedInstanceState.getBoolean(SAVED_FROM_PANEL)
        }

        SecureWindow.apply(this)

        // Must be set before onStart, which registers listeners on it.
        connection = HostConnection.shared(this)

        setContent {
            // The theme comes from the host's palette.
            ExcheckTheme(palette = palette, dark = dark) {
                Box(Modifier) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // Until the host allows content, only the gate screen shows.
                        if (gate != Gate.CONTENT) {
                            // GateScreen gets askHost and tryAgain as its two actions; returning
                            // from Surface keeps back handlers and screens out of the composition
                            // while gated.
                            GateScreen(gate, ::askHost, ::tryAgain, Modifier.systemBarsPadding())
                            return@Surface
                        }

                        // A find request from a link goes back to the main screen.
                        val findRequest = LinkSession.findRequest
                        // Keyed on the request, so it reruns each time it changes; reading
                        // LinkSession again means a request already cleared to null changes
                        // nothing.
                        LaunchedEffect(findRequest) { if (LinkSession.findRequest != null) setScreen(Screen.MAIN) }
                        // An open link surface takes back first; otherwise back leaves the screen.
                        BackHandler(LinkSession.somethingOpen) { LinkSession.closeOne() }
                        // Enabled only when no link surface is open, so it never competes with the
                        // handler above; on MAIN opened normally it is off and the search handler
                        // below or the system takes back.
                        BackHandler(!LinkSession.somethingOpen && (screen != Screen.MAIN || fromPanel)) { back() }
                        // Back on the main screen with a search left clears it and sends the task back,
                        // unless the keyboard is showing.
                        BackHandler(screen == Screen.MAIN && !fromPanel
                            && !LinkSession.somethingOpen
                            && MessageSession.search.isNotEmpty()
                            && !WindowInsets.isImeVisible) {
                            // The search is cleared before the task goes back, so returning shows
                            // the main screen unfiltered.
                            MessageSession.search = ""
                            moveTaskToBack(true)
                        }

                        // Every screen stays clear of the system bars and the keyboard.
                        val pad = Modifier.systemBarsPadding().imePadding()
                        // Exhaustive over Screen, so a new entry needs a branch here.
                        when (screen) {
                            // onOpenRecord goes through openEditor, so the unsaved-card check
                            // applies from here too.
                            Screen.MAIN -> MainScreen(
                                route = route,
                                onParse = { setScreen(Screen.DECODE) },
                                onOpenSurface = { setScreen(Screen.of(it)) },
                                onOpenRecord = ::openEditor,
                                modifier = pad,
                                recovery = Recovery(
                                    files::openForANewTable,
                                    null,
                                    route,
                                ),
                            )
                            Screen.DECODE -> DecodeScreen(route = route, onBack = ::back, modifier = pad)
                            Screen.EDITOR -> EditorScreen(route, files, ::back, modifier = pad)
                            // Using a message again from the log returns to MAIN, where the
                            // composer holds it.
                            Screen.LOG -> LogScreen(route = route, onBack = ::back, onUseAgain = { setScreen(Screen.MAIN) }, modifier = pad)
                            Screen.SETTINGS -> SettingsScreen(onBack = ::back, modifier = pad)
                            Screen.HELP -> HelpScreen(onBack = ::back, modifier = pad)
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        started = true
        // Any state change of the connection reads the standing again.
        connection.onStateChanged = { refresh() }
        // A lock event shows the locked gate at once; any event reads the standing again.
        connection.onEvent = { event ->
            if (event.getString("event") == "locked") runOnUiThread { if (started) show(Gate.LOCKED) }
            // A lock is shown at once, then confirmed by the full read like any other event.
            refresh()
        }
        connection.screenStarted()
        // The first read each start, since onStop left the gate at CONNECTING.
        refresh()
    }

    override fun onStop() {
        // Cleared first, so answers still posted by io tasks are dropped by the started checks.
        started = false
        // Tells the connection whether this stop is only a configuration change such as a
        // rotation.
        connection.screenStopped(isChangingConfigurations)
        connection.onStateChanged = null
        connection.onEvent = null
        // A stopped screen waits for nothing.
        stopTheClock()
        // The next start shows the gate screen until a fresh answer arrives.
        gate = Gate.CONNECTING
        super.onStop()
    }

    override fun onDestroy() {
        stopTheClock()
        // After this, refresh and askHost return early; a task already queued may still finish,
        // but its answer is dropped because started is false.
        io.shutdown()
        super.onDestroy()
    }

    // Off the main thread: reading the standing takes several host calls.
    internal fun refresh() {
        if (io.isShutdown) return
        io.execute {
            // Runs on io; only show, which touches Compose state, goes back to the main thread.
            val answer = read()
            runOnUiThread { if (started) show(answer) }
        }
    }

    private fun read(): Gate {
        // The connection's state alone may settle the gate without asking the host.
        StandingRule.beforeAsking(connection.state)?.let { return it }
        return try {
            // A null result from the call also counts as still connecting.
            connection.call { standing(this) } ?: Gate.CONNECTING
        } catch (_: RemoteException) {
            // A failed call counts as still connecting.
            Gate.CONNECTING
        }
    }

    // Reads the host's theme, then its standing; with content allowed also the identity.
    internal fun standing(host: IBastionHost): Gate {
        val theme = host.themeTokens()
        // A refused theme keeps the current palette; a missing dark flag reads as dark.
        if (theme.ok) {
            val tokens = ThemeTokens.paletteOf(theme)
            val dark = theme.getBoolean("dark", true)
            // Values are computed here and only assigned on the main thread, where Compose reads
            // them.
            runOnUiThread {
                palette = tokens
                this.dark = dark
            }
        }

        val info = host.hostInfo()
        val answer = StandingRule.fromHostInfo(
            info.status, info.getBoolean("locked"), info.getBoolean("accepted"),
        )
        // Any gate but CONTENT returns before the identity is asked for.
        if (answer != Gate.CONTENT) return answer

        // A refused identity leaves the role as it was.
        val identity = host.identity()
        // Uses the application context so the role outlives this activity.
        if (identity.ok) Tables.rememberRole(applicationContext, identity.getString("role"))

        // Host facts and the callsign are applied on the main thread, like the palette.
        runOnUiThread { HostFacts.learn(info, identity); MessageSession.bastionCallsign = callsignIn(identity) }
        return Gate.CONTENT
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The screen is stored by ordinal and read back with getOrNull in onCreate.
        MessageSession.save(outState)
        outState.putInt(SAVED_SCREEN, screen.ordinal)
        outState.putBoolean(SAVED_FROM_PANEL, fromPanel)
    }

    // An intent reaching the running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of getIntent see this intent rather than the one that started the activity.
        setIntent(intent)
        take(intent)
    }

    // Opens the editor, loading the record if one is named; unsaved card changes are asked about first.
    internal fun openEditor(recordId: String?) {
        // With no record named, the editor opens with whatever EditorSession already holds.
        if (recordId != null) {
            // While a changed card is open, the id is parked in EditorSession.asking instead of
            // loaded, leaving the current card untouched.
            if (screen == Screen.EDITOR && EditorSession.cardChanged) {
                EditorSession.asking = EditorSession.Ask.EditRow(recordId)
            } else {
                EditorSession.load(this, recordId)
            }
        }
        setScreen(Screen.EDITOR)
    }

    private val screen: Screen
        get() = shownScreen

    internal fun setScreen(next: Screen) {
        // Status lines are cleared only on a real change; setting the shown screen again keeps
        // them.
        if (next != shownScreen) StatusLines.clearAll()
        shownScreen = next
    }

    internal fun back() {
        if (screen == Screen.EDITOR) {
            // With unsaved changes back only raises the leave question and stays on the editor.
            if (EditorSession.unsaved) {
                EditorSession.asking = EditorSession.Ask.Leave
                return
            }
            EditorSession.left()
        }
        // Read before the flag is cleared, so a screen opened from the panel still sends the task
        // back once.
        val closing = fromPanel
        fromPanel = false
        setScreen(Screen.MAIN)
        if (closing) moveTaskToBack(true)
    }

    private fun take(intent: Intent?) {
        val action = intent?.action
        // Each known action returns; anything unmatched, or a null action, falls through to
        // OwnScreen.
        if (intent != null) when (action) {
            "com.quamevio.bastion.module.excheck.action.TABLE" -> {
                setScreen(Screen.MAIN)
                fromPanel = intent.getBooleanExtra("com.quamevio.bastion.module.excheck.extra.FROM_PANEL", false)
                return
            }
            "com.quamevio.bastion.module.excheck.action.EDIT" -> {
                // openEditor runs before fromPanel is set, so the flag follows the new intent even
                // when a leave question is raised.
                openEditor(intent.getStringExtra("com.quamevio.bastion.module.excheck.extra.RECORD"))
                fromPanel = intent.getBooleanExtra("com.quamevio.bastion.module.excheck.extra.FROM_PANEL", false)
                return
            }
            "com.quamevio.bastion.module.excheck.action.DECODE" -> {
                setScreen(Screen.DECODE)
                fromPanel = intent.getBooleanExtra("com.quamevio.bastion.module.excheck.extra.FROM_PANEL", false)
                return
            }
            // Shared text goes to the decoder.
            Intent.ACTION_SEND -> {
                // Non-text shares and empty text leave the screen as it is, but still return
                // before the OwnScreen lookup.
                if (intent.type?.startsWith("text/") == true) {
                    val message = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                    if (!message.isNullOrEmpty()) {
                        DecodeSession.received(message)
                        setScreen(Screen.DECODE)
                        fromPanel = false
                    }
                }
                return
            }
        }
        // Other actions may name one of the module's own screens.
        val own = OwnScreen.forAction(action) ?: return
        setScreen(Screen.of(own))
        fromPanel = false
    }

    // Asks the host for access; the answer may carry a screen to launch.
    internal fun askHost() {
        if (io.isShutdown) return
        io.execute {
            try {
                // A null answer ends the task without a new read.
                val answer = connection.call { requestAccess(accessCallback) } ?: return@execute
                val handle = HostConnection.launchHandle(answer)
                // No launch handle: the answer is settled by reading the standing again.
                if (handle == null) { refresh(); return@execute }
                // If the handle cannot be started, the standing is read again instead.
                runOnUiThread { if (!HostConnection.startHandle(this, handle)) refresh() }
            } catch (_: RemoteException) {
                refresh()
            }
        }
    }

    // Reconnects and reads the standing again, if the rule lets the gate change.
    internal fun tryAgain() {
        // When the rule keeps the gate as it is, nothing reconnects or reads.
        val next = PanelGateRule.afterTryAgain(gate)
        if (next == gate) return
        gate = next
        // The gate and its clock are set before reconnecting, so a quick answer is settled against
        // the new gate.
        waitFor(next)
        connection.connectAnew()
        refresh()
    }

    // An answer from the host, settled against the shown gate.
    private fun show(answer: Gate) {
        // The shown gate and the answer together choose the next gate, not the answer alone.
        val next = PanelGateRule.afterAnAnswer(gate, answer)
        gate = next
        waitFor(next)
    }

    // Starts or stops the five-second silence clock for gates that wait.
    private fun waitFor(shown: Gate) {
        // Switching between two gates that both wait keeps the running timer, so the five seconds
        // count from when waiting began.
        val want = PanelGateRule.waits(shown)
        if (want == waiting) return
        waiting = want
        if (want) main.postDelayed(waitedLongEnough, PanelGateRule.CONNECT_WAIT_MS) else main.removeCallbacks(waitedLongEnough)
    }

    /**
     * Cleared first, so a later waitFor can start a new clock; a stopped activity keeps its gate.
     */
    private val waitedLongEnough = Runnable {
        waiting = false
        if (started) gate = PanelGateRule.afterTheWait(gate)
    }

    // Cancels the silence clock.
    private fun stopTheClock() {
        // Called on stop and destroy so the runnable never fires after the screen is gone.
        waiting = false
        main.removeCallbacks(waitedLongEnough)
    }

    /**
     * Saved by ordinal, so reordering entries changes which screen a saved state restores.
     */
    internal enum class Screen {
        MAIN, DECODE, EDITOR, LOG, SETTINGS, HELP;

        // The module's own screens as reached by action.
        companion object {
            /**
             * Exhaustive over OwnScreen; only these three are reachable by action.
             */
            fun of(own: OwnScreen): Screen = when (own) {
                OwnScreen.LOG -> LOG
                OwnScreen.SETTINGS -> SETTINGS
                OwnScreen.HELP -> HELP
            }
        }
    }

    private companion object {
        // MIME types offered when opening a table.
        val TABLE_FILE_TYPES =
            arrayOf("text/plain", "application/json", "text/*", "application/octet-stream")

        /**
         * Keys in the saved-state bundle for the shown screen and the panel flag.
         */
        const val SAVED_SCREEN = "excheck.screen"
        const val SAVED_FROM_PANEL = "excheck.fromPanel"
    }
}
