/*
 * Lists the module's own screens, each with an intent action string, a visible label and a tag,
 * and maps an incoming action back to its screen.
 */
package com.quamevio.bastion.module.excheck

enum class OwnScreen(val action: String, val label: String, val tag: String) {
    LOG("com.quamevio.bastion.module.excheck.action.LOG", "Log", "excheck_open_log"),
    SETTINGS("com.quamevio.bastion.module.excheck.action.SETTINGS", "Settings", "excheck_open_settings"),
    HELP("com.quamevio.bastion.module.excheck.action.HELP", "Help", "excheck_open_help");

    companion object {
        const val ACTION_TABLE = "com.quamevio.bastion.module.excheck.action.TABLE"
        const val EXTRA_FROM_PANEL = "com.quamevio.bastion.module.excheck.extra.FROM_PANEL"

        /**
         * Linear search over the entries. A null or unknown action, including ACTION_TABLE, which
         * has no entry, gives null.
         */
        fun forAction(action: String?): OwnScreen? = entries.find { it.action == action }
    }
}
