/*
 * Turns BASTION's answers into the embedded panel's ExcheckPanelState and keeps them current. The
 * host's panel requests (create, resize, release, back) are answered with status bundles, and
 * listen ties connection changes and BASTION's events to refresh. Each refresh is numbered, runs
 * read on the asks pool and posts its result to the main thread, where show merges it into state
 * through PanelGateRule and starts or stops a five second timer. Calls out to BASTION go one at a
 * time through io. askFirst is meant to run off the main thread before create, so create can draw
 * its answer first instead of CONNECTING.
 */
package com.quamevio.bastion.module.excheck

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.view.View
import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.Tables
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The service end of the panel.  It shapes BASTION's answers into the panel's
 * [ExcheckPanelState], which the panel draws from, and keeps the answer on the
 * screen fresh: by asking whenever the connection or BASTION's events say
 * something changed, and by asking once before the panel is made.
 *
 * ### To BASTION out
 *
 *   * `panelBack` when the panel has nowhere to go back to ([backInPanel])
 *   * `startFromPanel` for this module's own screens ([openOwnScreen])
 */
object ExcheckPanel {

    /** The gate the panel last reported as drawn. */
    private var drawn: Gate? = null

    private const val TAG = "ExcheckPanel"
    /**
     * Fixed request codes for the decode and table screens, so each screen keeps a separate
     * PendingIntent.
     */
    private const val REQUEST_DECODE = 1
    private const val REQUEST_TABLE = 2
    /**
     * Base for editor request codes: openEditor adds the record id's hash modulo 100_000, so
     * editor codes fall between 900_001 and 1_099_999 and never meet the two fixed codes.
     */
    private const val REQUEST_EDIT = 1_000_000

    /** The application's context, set when listening starts. */
    private var app: Context? = null

    /** The panel drawn now, if one is. */
    private var window: ExcheckPanelWindow? = null

    /** The id of the panel drawn now; requests naming another panel are refused. */
    private var windowId: String? = null

    /** What the panel draws: BASTION's palette and the gate. */
    val state = ExcheckPanelState()

    /**
     * Results from worker threads are posted here, so the panel state, answered, waiting and the
     * wait timer are only changed on the main looper.
     */
    private val main = Handler.createAsync(Looper.getMainLooper())

    /** One worker for the panel's calls to BASTION: a call leaves only after the one before it. */
    private val io = Executors.newSingleThreadExecutor { task -> Thread(task, "excheck-panel").apply { isDaemon = true } }

    /** Where the questions to BASTION go, so they do not queue behind the calls on [io]. */
    private val asks = Executors.newCachedThreadPool { task ->
        Thread(task, "excheck-panel-ask").apply { isDaemon = true }
    }

    /** The shared connection to BASTION, once listening has started. */
    private var connection: HostConnection? = null

    /**
     * Every question leaving the panel gets a number.  Only an answer to a
     * later question than the one shown goes up, so a late reply cannot
     * replace a newer one.
     */
    private val asked = AtomicInteger()

    /** The answer most recently shown in [window]; only a later one goes up. */
    private var answered = 0

    /**
     * True while waitedLongEnough is posted. waitFor compares against it so that at most one timer
     * is pending.
     */
    private var waiting = false

    /** How the panel's parts reach BASTION. */
    val route: HostRoute = object : HostRoute {
        // Gives null, without calling anything, while listen has not yet set a connection.
        @Throws(RemoteException::class)
        override fun <T> call(block: (IBastionHost) -> T): T? = connection?.call(block)

        // Launches requested by the panel's parts take the same path as startFromPanel.
        @Throws(RemoteException::class)
        override fun start(host: IBastionHost, answer: Bundle): Int =
            startFromPanel(host, answer)
    }

    // -------------------------------------------------------------------
    // Creating a panel
    // -------------------------------------------------------------------

    /**
     * Ask BASTION for its standing before the panel is made, waiting up to
     * 1.5 seconds for the connection and the answer.
     *
     * Null below Android R, when called on the main thread, or when no answer
     * came in time; the panel then starts from "CONNECTING" and [refresh]
     * asks again.
     */
    fun askFirst(context: Context): Standing? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        // Waiting here would block the main thread that the connection needs.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        // Start time, used only for the elapsed milliseconds in the log lines below.
        val started = SystemClock.elapsedRealtime()
        // listen runs on the main thread while this thread blocks on the answer below.
        main.post { listen(context) }
        val connection = HostConnection.shared(context)
        // Asked off the caller's thread, bounded; a late answer is not used.
        val question = asks.submit(Callable {
            try {
                // awaitConnected and the Future's get each allow 1_500 ms. The get timer starts
                // when the task is submitted, so the caller waits about 1.5 seconds at most; a
                // task that finishes later has its result ignored.
                if (connection.awaitConnected(PanelGateRule.ASK_FIRST_WAIT_MS)) connection.call(::standing) else null
            } catch (e: RemoteException) {
                null
            }
        })
        // A timeout, a failed task and an interruption all leave standing null, which means the
        // panel starts from CONNECTING.
        var standing: Standing? = null
        try {
            standing = question.get(PanelGateRule.ASK_FIRST_WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
        } catch (e: ExecutionException) {
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt()
        }
        val took = SystemClock.elapsedRealtime() - started
        if (standing == null) {
            Log.w(TAG, "no answer from BASTION before the panel is made ($took ms; the connection is ${connection.state})")
        } else {
            Log.i(TAG, "asked before the panel is made: ${standing.gate} ($took ms)")
        }
        return standing
    }

    /**
     * Make the panel and answer with its surface package and its id.
     *
     * [standing] is what [askFirst] got, if anything: the draw then starts from
     * that answer instead of from "CONNECTING".
     */
    fun create(service: Context, request: Bundle, standing: Standing?): Bundle {
        // Status 5 marks a request that is not served: below Android R, or a slot other than
        // "main".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return statusOnly(5)
        // Only the main slot is served.
        if (request.getString("slot", "main") != "main") return statusOnly(5)
        val width = request.getInt("width")
        val height = request.getInt("height")
        // getInt gives 0 for a missing key, so a request without a size fails here with status 6
        // too.
        if (width <= 0 || height <= 0 || request.getBinder("hostToken") == null) {
            return statusOnly(6)
        }
        // A panel still there is let go before the new one is made.
        release(panelId = null)

        listen(service.applicationContext)

        // The first draw starts from what is known already.
        answered = asked.get()
        // The seeded or CONNECTING standing goes through show, so the gate rules and the wait
        // timer apply to it too.
        show(standing ?: Standing(Gate.CONNECTING))
        return try {
            // If making the window throws, window and windowId stay null, and the status 9 below
            // is the only result.
            val next = ExcheckPanelWindow(service, request, state, onBack = ::backInPanel)
            window = next
            windowId = next.id
            Log.i(TAG, "panel created ${width}x$height, starting with ${state.gate}")
            // Runs after window is set, because refresh's posted result is only shown while a
            // window exists.
            refresh()
            statusOnly(0).apply {
                putParcelable("surfacePackage", next.surfacePackage)
                putString("panelId", next.id)
            }
        } catch (e: Throwable) {
            // A panel that could not be made is answered with a status, not a crash.
            Log.w(TAG, "panel could not be made: ${e.javaClass.simpleName}")
            statusOnly(9)
        }
    }

    /** Resize the live panel. */
    fun resize(request: Bundle): Bundle {
        // Only the panel drawn now can be resized.
        if (windowId == null || windowId != request.getString("panelId")) {
            // The id is checked before the SDK level, so a stale id gets 8 even below R.
            return statusOnly(8)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return statusOnly(5)
        // Even if the ids match, a window that is already gone still answers 8.
        val current = window ?: return statusOnly(8)
        val width = request.getInt("width")
        val height = request.getInt("height")
        if (width <= 0 || height <= 0) return statusOnly(6)
        // After the size checks, the new size is passed straight to the live window.
        current.resize(width, height)
        Log.i(TAG, "panel resized ${width}x$height")
        return statusOnly(0)
    }

    /**
     * Let the panel go, but only when [panelId] names it; `null` lets go of
     * whatever panel is drawn.
     */
    fun release(panelId: String?) {
        val current = window ?: return
        // A release naming another panel is ignored, so a late release cannot remove a newer
        // panel.
        if (panelId != null && windowId != panelId) return
        window = null
        windowId = null
        // Windows are only created on R and later, so only there is there one to release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) current.release()
        // No wait outlives the panel.
        waiting = false
        // Without this, a timer left from the old panel could change the gate after the next panel
        // is drawn.
        main.removeCallbacks(waitedLongEnough)
        // The gate goes with the panel; the palette is kept for the next one.
        state.gate = Gate.CONNECTING
        // Clearing drawn means the next panel's first drew call is logged again.
        drawn = null
        Log.i(TAG, "panel released")
    }

    /**
     * BASTION asking the panel to handle a back itself; the answer says
     * whether it did.
     */
    fun back(request: Bundle): Bundle {
        // Only the panel drawn now can be asked.
        if (windowId == null || windowId != request.getString("panelId")) {
            return statusOnly(8)
        }
        // The answer says whether the state handled the back itself. It is never forwarded to
        // BASTION from here.
        val handled = state.back()
        Log.i(TAG, "back asked by BASTION, handled=$handled")
        return statusOnly(0).apply {
            putBoolean("handled", handled)
        }
    }

    /** Whether a panel is drawn. */
    val showing get() = window != null

    /** The view the panel draws into, for tests. */
    val viewForTest: View? get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window?.view else null

    // -------------------------------------------------------------------
    // From the panel out to BASTION
    // -------------------------------------------------------------------

    /**
     * A back in the panel's own view: the state handles it when it can,
     * otherwise it goes to BASTION as `panelBack`.
     */
    internal fun backInPanel() {
        val handled = state.back()
        Log.i(TAG, "back received in the panel, handled=$handled")
        // Only a back the state did not handle goes to BASTION, queued on io and logged if it
        // fails.
        if (!handled) call("panelBack") { panelBack().status }
    }

    /**
     * Hand the launch handle in [answer] to BASTION to start.
     *
     * @return the status of BASTION's `startFromPanel`, or the status of
     * [answer] itself when it carries no handle.
     */
    @Throws(RemoteException::class)
    fun startFromPanel(host: IBastionHost, answer: Bundle): Int {
        // When the answer carries no launch handle, its own status is returned and nothing is
        // started.
        val handle = HostConnection.launchHandle(answer)
            ?: return answer.status
        return host.startFromPanel(handle).status
    }

    /**
     * Ask BASTION to open one of this module's own screens from the panel.
     * The outcome is only logged.
     */
    fun openOwnScreen(intent: Intent, requestCode: Int) {
        // Does nothing until listen has stored a context.
        val app = app ?: return
        val target = intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("com.quamevio.bastion.module.excheck.extra.FROM_PANEL", true)
        // Immutable: nothing may be filled in later.
        val delivery = PendingIntent.getActivity(app, requestCode, target,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The result only goes to call's log; no status reaches the panel.
        call("own screen") { startFromPanel(delivery).status }
    }

    /**
     * The record editor for [recordId]; null for a new record.  The request
     * code is derived from the id, so each record gets a PendingIntent of its
     * own.
     */
    fun openEditor(recordId: String?) {
        val app = app ?: return
        val editor = Intent(app, MainActivity::class.java)
            .setAction("com.quamevio.bastion.module.excheck.action.EDIT")
        if (recordId != null) editor.putExtra("com.quamevio.bastion.module.excheck.extra.RECORD", recordId)
        // % binds tighter than +. A hash of 123_456_789 gives 1_000_000 + 56_789 = 1_056_789, and
        // a null id gives 1_000_000.
        openOwnScreen(editor, REQUEST_EDIT + (recordId?.hashCode() ?: 0) % 100_000)
    }

    /** The table screen. */
    fun openTable() {
        val app = app ?: return
        openOwnScreen(Intent(app, MainActivity::class.java)
            .setAction("com.quamevio.bastion.module.excheck.action.TABLE"), REQUEST_TABLE)
    }

    /** The decode screen. */
    fun openDecode() {
        val app = app ?: return
        openOwnScreen(Intent(app, MainActivity::class.java)
            .setAction("com.quamevio.bastion.module.excheck.action.DECODE"), REQUEST_DECODE)
    }

    // -------------------------------------------------------------------
    // Keeping the state fresh
    // -------------------------------------------------------------------

    /**
     * Listen to BASTION's events and to every change of the connection, and
     * connect.
     */
    private fun listen(context: Context) {
        // Called by both askFirst and create. Assigning the callbacks again replaces them each
        // time rather than adding more.
        app = context
        val connection = HostConnection.shared(context)
        this.connection = connection
        // Every change of the connection state triggers a fresh numbered question.
        connection.onPanelStateChanged = ::refresh
        connection.onPanelEvent = { event ->
            if (event.getString("event") == "locked") {
                // A lock is shown at once, before the next answer arrives.
                main.post { if (window != null) show(Standing(Gate.LOCKED)) }
            }
            refresh()
        }
        connection.connect()
    }

    /** Ask for the whole picture off the main thread; only a later answer than the one shown goes up. */
    internal fun refresh() {
        // The number is taken before the task is queued, so turn numbers follow the order in which
        // questions were asked.
        val turn = asked.incrementAndGet()
        // The cached pool runs questions side by side, so their answers can come back in any
        // order.
        asks.execute {
            val standing = read()
            main.post {
                // An answer to an earlier question than the one shown is dropped.
                if (window != null && turn > answered) {
                    answered = turn
                    show(standing)
                }
            }
        }
    }

    /**
     * BASTION's whole answer.  A connection that cannot be asked yet becomes
     * a [Gate] here.
     *
     * Worker thread only.
     */
    private fun read(): Standing {
        val connection = connection ?: return Standing(Gate.CONNECTING)
        // StandingRule may turn the connection's state straight into a gate, with no call to
        // BASTION.
        StandingRule.beforeAsking(connection.state)?.let { return Standing(it) }
        return try {
            // A null result from call, such as when the connection cannot be asked, is treated as
            // CONNECTING.
            connection.call(::standing) ?: Standing(Gate.CONNECTING)
        } catch (e: RemoteException) {
            // The binder died mid-call.
            Standing(Gate.CONNECTING)
        }
    }

    /**
     * Ask BASTION for its theme, its host info and, once the content may
     * show, its identity.  Runs on a worker; the facts learnt are filed on
     * the main thread.
     */
    internal fun standing(host: IBastionHost): Standing {
        // A theme answer that is not OK is dropped, so palette and dark stay null and show keeps
        // what is on screen.
        val theme = host.themeTokens().takeIf { it.ok }
        val info = host.hostInfo()
        val gate = StandingRule.fromHostInfo(
            info.status,
            info.getBoolean("locked"),
            info.getBoolean("accepted"),
        )
        // Identity is only asked for when the content may show.
        if (gate == Gate.CONTENT) {
            val identity = host.identity()
            // The role is saved here on the worker thread, and only when the identity answer is
            // OK.
            app?.let { context ->
                if (identity.ok) Tables.rememberRole(context, identity.getString("role"))
            }
            // HostFacts and the message session's callsign are written on the main thread, like
            // the rest of the panel state.
            main.post {
                HostFacts.learn(info, identity)
                MessageSession.bastionCallsign = identity.callsignIn()
            }
        }
        return Standing(
            gate,
            palette = theme?.let(ThemeTokens::paletteOf),
            dark = theme?.getBoolean("dark", true),
        )
    }

    /**
     * Fold an answer into the state, and start or stop the wait for BASTION
     * as the new gate needs.
     */
    private fun show(answer: Standing) {
        answer.palette?.let { state.palette = it }
        answer.dark?.let { state.dark = it }
        val from = state.gate
        // The gate shown comes from PanelGateRule, which weighs the answer against the current
        // gate, so BASTION's gate is not always taken as it is.
        val next = PanelGateRule.afterAnAnswer(from, answer.gate)
        if (next != from) Log.i(TAG, "BASTION's answer for the panel: $next (was $from)")
        state.gate = next
        // Every answer either starts the wait timer or stops it, depending on the new gate.
        waitFor(next)
    }

    /**
     * Start the five second wait for BASTION's answer while [gate] waits for
     * one, and stop it when it no longer does.
     */
    private fun waitFor(gate: Gate) {
        val should = PanelGateRule.waits(gate)
        // If the timer's state already matches the new gate, nothing is posted or removed.
        if (should == waiting) return
        waiting = should
        // The timer fires after 5000 ms.
        if (should) main.postDelayed(waitedLongEnough, PanelGateRule.CONNECT_WAIT_MS)
        else main.removeCallbacks(waitedLongEnough)
    }

    private val waitedLongEnough = Runnable {
        // Cleared first, so a later waitFor can start the timer again.
        waiting = false
        // A timer that fires after its panel is gone changes nothing.
        if (window == null) return@Runnable
        // PanelGateRule decides what the gate becomes when BASTION has not answered in time; the
        // gate may stay the same.
        val gate = PanelGateRule.afterTheWait(state.gate)
        if (gate != state.gate) {
            Log.w(TAG, "no answer from BASTION in 5000 ms " +
                    "(the connection is ${connection?.state}); the panel says so")
            state.gate = gate
        }
    }

    /** The panel's Try again: a new connection and a fresh question. */
    fun tryAgain() {
        if (window == null) return
        val gate = PanelGateRule.afterTryAgain(state.gate)
        // If the rule keeps the current gate, the tap has no effect: there is no reconnect and no
        // new question.
        if (gate == state.gate) return
        Log.i(TAG, "Try again tapped in the panel")
        state.gate = gate
        // The wait timer starts before reconnecting, so a new connection that stays silent still
        // shows after five seconds.
        waitFor(gate)
        connection?.connectAnew()
        refresh()
    }

    /** The panel reports that it shows [gate]; logged once per change. */
    fun drew(gate: Gate) {
        // Repeated reports of the same gate are ignored, so only changes are logged.
        if (drawn == gate) return
        drawn = gate
        Log.i(TAG, "the panel shows $gate")
    }

    /** Run [block] on BASTION on the panel's worker; any status but OK is logged. */
    private fun call(name: String, block: IBastionHost.() -> Int) = io.execute {
        val status = try {
            connection?.call(block)
        } catch (e: RemoteException) {
            null
        }
        // Status 0 counts as OK and is not logged.
        if (status != null && status == 0) return@execute
        // The call not taking is logged, never a crash.
        Log.w(TAG, "$name: ${status?.let(::statusName) ?: "not connected"}")
    }

    /**
     * What BASTION answered: the gate, and the palette and dark mode when it
     * sent them.  [palette] and [dark] replace what is shown when they are
     * non-null.
     */
    class Standing(
        val gate: Gate,
        val palette: Map<String, Int>? = null,
        val dark: Boolean? = null,
    )
}
