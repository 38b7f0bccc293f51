/*
 * Keeps one process-wide binding to the host's exported service and turns its lifecycle into a
 * State that blocking callers and UI listeners follow. bindAfresh checks that the host is
 * installed and genuine, makes a new Link current and unbinds the old one. The Link's callbacks
 * then call up or down, which set host under lock and wake waiters in awaitConnected and call.
 * Counts of started and stopped screens decide when tell reports to the host that a screen of ours
 * is visible. A failed report marks the connection down and schedules at most one delayed rebind
 * until the next connection resets the count.
 */
package com.quamevio.bastion.module.excheck

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log

import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.contract.IHostListener
import com.quamevio.bastion.contract.SigningCerts

/**
 * The module's connection to BASTION.
 *
 * One shared connection serves every screen of the app's process. It binds BASTION's
 * exported service, registers a listener, and tells BASTION whether a screen of ours is on
 * screen.
 *
 * Thread model: [call] and [awaitConnected] may block (a reconnect is waited out for up to
 * [RECONNECT_WAIT_MS]) and are therefore for background threads only.
 */
class HostConnection(context: Context, private val acceptDebugHost: Boolean = false) {

    /**
     * The application context is used because the shared instance lives as long as the process,
     * longer than any single screen.
     */
    private val app: Context = context.applicationContext

    enum class State { DISCONNECTED, CONNECTING, CONNECTED, HOST_MISSING, HOST_NOT_GENUINE }

    /**
     * Written only through change, and volatile so that UI threads and blocked callers read the
     * latest value without taking lock.
     */
    @Volatile var state: State = State.DISCONNECTED
        private set

    /**
     * Set only in up and cleared in down, both under lock, so waiters woken by notifyAll see it
     * together with connections.
     */
    @Volatile var host: IBastionHost? = null
        private set

    /** What BASTION was last told about whether an activity of ours is on screen. */
    @Volatile var toldOnScreen: Boolean? = null
        private set

    /**
     * The delayed off-screen report and rebinds are posted here, and removeCallbacks on this same
     * handler cancels them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards host and connections, and is the monitor that awaitConnected and awaitConnectionAfter
     * wait on; every change notifies it.
     */
    private val lock = Object()

    /** Screens started and not yet stopped. */
    private var startedScreens = 0

    /**
     * Set by the first started screen and cleared in leftScreen; this is the value tell reports,
     * while startedScreens only counts.
     */
    private var onScreen = false

    /** Called with every event BASTION raises. */
    var onEvent: ((Bundle) -> Unit)? = null

    /** Called with every event BASTION raises, for the panels. */
    var onPanelEvent: ((Bundle) -> Unit)? = null

    /** Fires when the connection state changes; used by the UI to update. */
    var onStateChanged: (() -> Unit)? = null

    /** Also fires when the connection state changes, for the panel list. */
    var onPanelStateChanged: (() -> Unit)? = null

    /**
     * This one Stub object is registered again on every new connection and unregistered in
     * disconnect.
     */
    private val listener = object : IHostListener.Stub() {
        override fun onHostEvent(event: Bundle?) {
            // An event without an event string is dropped here; HostEvents.add ignores such events
            // as well.
            if (event == null || event.getString("event") == null) return
            // Runs on a binder thread, so recording and both callbacks happen off the main thread,
            // and recording happens even when no callback is set.
            HostEvents.add(app, HostEvents.VIA_LISTENER, event)
            onEvent?.invoke(event)
            onPanelEvent?.invoke(event)
        }
    }

    /** Tells the host that we are no longer on screen, a moment after the last screen stops. */
    private val reportOffScreen = Runnable { if (startedScreens == 0) leftScreen() }

    /** Reports that did not get through since the last connection came up; only the first
     *  one schedules a rebind. */
    private var failedInARow = 0

    /** Binds again after a report did not get through, if the binding is still ours. */
    private val bindAgain = Runnable { if (link != null) bindAfresh() }

    /**
     * Start (or resume) managing the connection. Safe to call more than once.
     *
     * A binding that is still being handed over is kept; [HostLinkRule] decides when to bind
     * anew instead.
     */
    fun connect(): State {
        // The age of the current binding in ms, or 0 with no link; a link asked for 4000 ms ago
        // gives 4000, which HostLinkRule weighs together with whether a link and a host exist.
        val lived = link?.let { SystemClock.elapsedRealtime() - it.boundAt } ?: 0L
        val bindAnew = HostLinkRule.bindsAnew(link != null, host != null, lived)
        // When the current binding is kept, link is left untouched and the current state is
        // returned.
        if (!bindAnew) return state
        if (link != null) Log.i(TAG, "the binding was not handed over in $lived ms; binding anew")
        return bindAfresh()
    }

    /** Drops the binding and binds fresh, whatever state the connection is in. */
    fun connectAnew(): State {
        Log.i(TAG, "binding anew, as asked (the connection was $state)")
        return bindAfresh()
    }

    /**
     * Blocks a background thread until BASTION is connected or [timeoutMs] has passed.
     *
     * Returns false on timeout, and at once when the host is missing or not genuine.
     */
    fun awaitConnected(timeoutMs: Long): Boolean {
        // Service connection callbacks arrive on the main thread, so waiting there would also hold
        // back the connection being waited for.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "HostConnection.awaitConnected waits: not on the main thread"
        }
        // The deadline uses elapsedRealtime, so changes to the wall clock do not shorten or
        // stretch the wait.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        synchronized(lock) {
            // change notifies on every state, so the loop checks again after each wake-up; with
            // timeoutMs 2000, a CONNECTING notify at 500 ms leads to a further wait of about 1500
            // ms.
            while (host == null) {
                when (state) {
                    // Only a new bindAfresh can leave these states, so there is nothing to wait
                    // for.
                    State.HOST_MISSING, State.HOST_NOT_GENUINE -> return false
                    else -> {}
                }
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) return false
                lock.wait(left)
            }
            return true
        }
    }

    fun disconnect() {
        // The pending rebind is cancelled even when nothing is bound.
        main.removeCallbacks(bindAgain)
        if (link == null) return
        // A failed unregister is ignored because the binding is released anyway.
        runCatching { host?.unregisterListener(listener) }
        letGo()
        down(State.DISCONNECTED)
    }

    /** A screen is on its way up. */
    fun screenStarted() {
        // Cancelling the off-screen report means a screen that is recreated within
        // RECREATION_WAIT_MS never reports having left.
        main.removeCallbacks(reportOffScreen)
        startedScreens++
        if (startedScreens == 1 && !onScreen) {
            // Going from no screens to one binds afresh, so the new Link's onServiceConnected
            // tells the host we are on screen.
            onScreen = true
            bindAfresh()
            return
        }
        // Later screens bind only when nothing is bound, for example after disconnect.
        if (link == null) bindAfresh()
    }

    /** A screen is going down. Returns nothing; tells the host we left if it was the last. */
    fun screenStopped(recreating: Boolean = false) {
        // Extra stops are ignored, so the count never drops below zero.
        if (startedScreens == 0) return
        startedScreens--
        if (startedScreens <= 0) {
            if (recreating) {
                // reportOffScreen acts only if startedScreens is still 0 when it runs.
                main.postDelayed(reportOffScreen, RECREATION_WAIT_MS)
            } else {
                leftScreen()
            }
        }
    }

    private fun leftScreen() {
        // onScreen is cleared even without a host, so the next connection's tell knows the screen
        // is gone.
        onScreen = false
        val h = host ?: return
        try {
            tell(h)
        } catch (e: RemoteException) {
            broke()
        }
    }

    private fun tell(to: IBastionHost) {
        // Going off screen is reported only if the host was last told we were on screen, while
        // being on screen is always reported; toldOnScreen null with onScreen false sends nothing.
        if (!onScreen && toldOnScreen != true) return
        to.reportOnScreen(PROCESS_TOKEN, onScreen)
        // Set only after the call returns, so a RemoteException keeps the previous value.
        toldOnScreen = onScreen
    }

    /**
     * Run a call against BASTION. Blocks until BASTION answers, waiting out a reconnect if
     * the old connection died mid-call.
     */
    fun <T> call(block: IBastionHost.() -> T): T? {
        // The remote call itself and the reconnect wait both block, for up to RECONNECT_WAIT_MS in
        // the case of the wait.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "HostConnection.call waits for another app: not on the main thread"
        }
        val h: IBastionHost
        val seen: Int
        synchronized(lock) {
            // host and connections are read together, so seen identifies the connection that h
            // came from; with no host the result is null and no call is made.
            h = host ?: return null
            seen = connections
        }
        val first = try {
            // On success this returns straight out of the function; only a RemoteException reaches
            // the reconnect below.
            return h.block()
        } catch (e: RemoteException) {
            e
        }
        // Bind anew unless a newer connection already came up, then retry once on it.
        Log.w(TAG, "a call to BASTION failed (${first.javaClass.simpleName}); connecting again")
        // The first posted rebind clears host, so later failed callers that saw the same
        // connection skip rebinding.
        main.post { if (seenIsCurrent(seen) && host != null) bindAfresh() }
        // If no newer connection arrives, the first exception is thrown; the retry is made only
        // once and its exceptions propagate.
        val again = awaitConnectionAfter(seen) ?: throw first
        return again.block()
    }

    private fun seenIsCurrent(seen: Int): Boolean = synchronized(lock) { connections == seen }

    private fun awaitConnectionAfter(seen: Int): IBastionHost? {
        val deadline = SystemClock.elapsedRealtime() + RECONNECT_WAIT_MS
        synchronized(lock) {
            // Waiting ends only when there is a connection newer than seen and its host is still
            // set.
            while (connections == seen || host == null) {
                val left = deadline - SystemClock.elapsedRealtime()
                if (left <= 0) return null
                lock.wait(left)
            }
            return host
        }
    }

    /** A report did not get through; mark the connection down and maybe bind again. */
    private fun broke() {
        Log.w(TAG, "a report to BASTION did not get through; connecting again")
        // CONNECTING keeps link but clears host, so call returns null until a connection comes up.
        down(State.CONNECTING)
        // With MAX_BIND_AGAIN at 1, only failedInARow 0 schedules a rebind; later breaks only
        // count until onServiceConnected resets it.
        main.removeCallbacks(bindAgain)
        // Only the first break since the last connection schedules a rebind.
        if (failedInARow++ < MAX_BIND_AGAIN) main.postDelayed(bindAgain, BIND_AGAIN_MS)
    }

    private fun bindAfresh(): State {
        // This bind supersedes any pending rebind.
        main.removeCallbacks(bindAgain)
        // An empty certificate result is treated as the host not being installed; both checks run
        // before every bind and drop the current link.
        if (SigningCerts.sha256Of(app, "com.quamevio.bastion").isEmpty()) {
            letGo(); return down(State.HOST_MISSING)
        }
        if (!HostTrust.isGenuine(app, acceptDebugHost)) { letGo(); return down(State.HOST_NOT_GENUINE) }

        val fresh = Link()
        val intent = Intent("com.quamevio.bastion.host.SERVICE")
            .setPackage("com.quamevio.bastion")
        // A SecurityException from bindService counts as a refused bind.
        val bound = try { app.bindService(intent, fresh, Context.BIND_AUTO_CREATE) }
                    catch (e: SecurityException) { false }
        // The fresh connection is unbound even after bindService returns false, and failures of
        // that unbind are ignored.
        if (!bound) { runCatching { app.unbindService(fresh) }; letGo(); return down(State.HOST_MISSING) }

        val previous = link
        // The new link is made current before the old one is unbound, so callbacks from the old
        // binding fail their link !== this check.
        link = fresh
        previous?.let { runCatching { app.unbindService(it) } }
        // host stays null until onServiceConnected on the new Link calls up.
        return down(State.CONNECTING)
    }

    private fun letGo() {
        // Failures to unbind are ignored; link is cleared in every case.
        link?.let { runCatching { app.unbindService(it) } }
        link = null
    }

    private fun up(connected: IBastionHost) {
        synchronized(lock) {
            host = connected
            // Incremented on every up, which lets call tell a newer connection apart from the one
            // that failed.
            connections++
            lock.notifyAll()
        }
        change(State.CONNECTED)
    }

    private fun down(to: State): State {
        // Clearing host under lock keeps call and the waiters from taking a host whose connection
        // has just gone down.
        synchronized(lock) { host = null }
        return change(to)
    }

    private fun change(to: State): State {
        // The listeners below run on whatever thread caused the change.
        state = to
        synchronized(lock) { lock.notifyAll() }
        onStateChanged?.invoke()
        onPanelStateChanged?.invoke()
        return to
    }

    companion object {
        private const val TAG = "HostConnection"

        /** How long [call] waits for a reconnect before giving up. */
        private const val RECONNECT_WAIT_MS = 5_000L
        /**
         * How long a stopped, recreating screen has to start again before the host is told we
         * left.
         */
        private const val RECREATION_WAIT_MS = 1_000L

        /** The pause before one more binding after a report did not get through. */
        private const val BIND_AGAIN_MS = 300L

        /** Rebinds allowed after reports stop getting through, until a connection comes up. */
        private const val MAX_BIND_AGAIN = 1

        /** Identifies this process to BASTION when reporting whether it is on screen. */
        private val PROCESS_TOKEN = Binder()

        /**
         * The same Binder is returned for the whole process, so every report reaches the host with
         * one identity.
         */
        fun processToken(): IBinder = PROCESS_TOKEN

        /** One connection for the whole process, however many screens use it. */
        @Volatile private var shared: HostConnection? = null

        /**
         * The volatile read skips the lock once the instance exists, and the second read under the
         * lock stops two threads from creating two; later context arguments are ignored.
         */
        fun shared(context: Context): HostConnection =
            shared ?: synchronized(this) {
                shared ?: HostConnection(context).also { shared = it }
            }

        @Volatile var testNoHandOver = false

        /** The launch handle in one of BASTION's answers, if there is one. */
        fun launchHandle(answer: Bundle): PendingIntent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The typed getParcelable exists from API 33 on; older releases use the untyped
                // call.
                answer.getParcelable("launch", PendingIntent::class.java)
            } else {
                @Suppress("DEPRECATION") answer.getParcelable<PendingIntent>("launch")
            }

        /** Starts a launch handle BASTION answered with; false if it could not be sent. */
        fun startHandle(activity: Activity, handle: PendingIntent): Boolean = try {
            // No fill-in intent and no flags are passed; the options carry only the
            // background-start opt-in.
            activity.startIntentSender(handle.intentSender, null, 0, 0, 0, startOptions())
            true
        } catch (e: IntentSender.SendIntentException) {
            false
        }

        // From Android 14 on, the sender's background activity start privilege has to be
        // opted into explicitly.
        @Suppress("DEPRECATION")
        private fun startOptions(): Bundle? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                    ).toBundle()
            else null
    }

    /**
     * The current binding; only callbacks from this Link take effect, and it is null once
     * released.
     */
    private var link: Link? = null
    /**
     * Guarded by lock and only ever increases.
     */
    private var connections = 0

    /**
     * One binding to BASTION's service. Callbacks from a binding that is no longer the
     * current one are ignored.
     */
    private inner class Link : ServiceConnection {
        /** When this binding was asked for. */
        val boundAt = SystemClock.elapsedRealtime()

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            if (link !== this) return
            // Check the host again now that it is actually bound.
            if (!HostTrust.isGenuine(app, acceptDebugHost)) {
                // Handled as in bindAfresh: the binding is released and the host is marked not
                // genuine.
                letGo(); down(State.HOST_NOT_GENUINE); return
            }
            val h = IBastionHost.Stub.asInterface(binder)
            try {
                // Registration and the on-screen report happen before up, so callers woken by up
                // reach a host that already knows our screen state; a failure goes to broke
                // instead.
                h.registerListener(listener)
                tell(h)
            } catch (e: RemoteException) { broke(); return }
            // Reset only after a full connection, which allows one rebind for the next break.
            failedInARow = 0
            Log.d(TAG, "connected ${SystemClock.elapsedRealtime() - boundAt} ms after the bind; on screen: $onScreen")
            up(h)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            if (link !== this) return
            // BASTION's process is gone; the binding stays and Android reconnects it.
            Log.i(TAG, "BASTION's process is gone; waiting for Android to bring the connection back")
            // The restarted host process has been told nothing, so tell will not send it an
            // off-screen report.
            toldOnScreen = null
            down(State.CONNECTING)
        }

        override fun onBindingDied(name: ComponentName) {
            if (link !== this) return
            // Ours went bad; start again.
            Log.i(TAG, "the binding to BASTION died; binding anew")
            toldOnScreen = null
            // bindAfresh replaces this Link and unbinds it.
            bindAfresh()
        }
    }

}
