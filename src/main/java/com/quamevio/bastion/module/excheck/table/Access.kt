/*
 * Carries the edit verdict with its refusal text; EDITOR is one shared grant that carries no
 * reason.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * Whether the local user may change the tables, judged from the identity BASTION reported, and the
 * reason shown when they may not.
 */
data class Access(val canEdit: Boolean, val reason: String? = null) {

    companion object {
        val EDITOR: Access = Access(canEdit = true)
    }
}
