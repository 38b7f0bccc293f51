package com.quamevio.bastion.module.excheck

/**
 * Which heading the panel shows while it waits for the app, and what follows
 * once the app answers. Pure — no Android.
 */
object PanelGateRule {

    /** The pause given to the first question. */
    const val ASK_FIRST_WAIT_MS = 1500L

    /** How long the panel waits for the app to connect. */
    const val CONNECT_WAIT_MS = 5000L

    /** Whether the question is out again and still unanswered. */
    fun waits(shown: Gate): Boolean = shown == Gate.CONNECTING

    /** The pause ran out: stop waiting, and say the app did not answer. */
    fun afterTheWait(shown: Gate): Gate =
        if (shown == Gate.CONNECTING) Gate.NO_ANSWER else shown

    /** Another go: drop back to waiting and ask again. */
    fun afterTryAgain(shown: Gate): Gate =
        if (shown == Gate.NO_ANSWER) Gate.CONNECTING else shown

    /**
     * What to show once the app answers. A good answer may always land; a
     * second bad one changes nothing the panel was already showing.
     */
    fun afterAnAnswer(shown: Gate, answer: Gate): Gate =
        if (answer != Gate.CONNECTING) answer else if (shown == Gate.NO_ANSWER) Gate.NO_ANSWER else Gate.CONNECTING
}
