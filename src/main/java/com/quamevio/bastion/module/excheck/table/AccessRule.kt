/*
 * Maps the status and role BASTION reported to an Access verdict, and turns a refused verdict into
 * a READ_ONLY Refusal for rejected writes. When a verdict has no reason, as EDITOR does, the
 * refusal falls back to a generic text.
 */
package com.quamevio.bastion.module.excheck.table

/** Whether the local user may change the tables, given the identity BASTION reported. */
object AccessRule {

    /** The roles that may change the table. MEMBER and any role not listed here are refused. */
    val EDIT_ROLES: Set<String> = setOf("STANDALONE", "LEAD", "GOLD")

    /**
     * Judge an identity [status] and the reported [role]. Only status 0 with one of [EDIT_ROLES] may edit.
     * Status 0 with MEMBER or an unknown role, status 3 (EXCHECK may not ask BASTION who the user is), and
     * any other or missing status are refused, each with its own reason.
     */
    fun fromIdentity(status: Int?, role: String?): Access = when {
        status == 0 && role in EDIT_ROLES -> Access(canEdit = true)
        // The cases are tried in order, so status 0 with a null role fails both tests above and
        // lands on the unknown-role reason.
        status == 0 && role == "MEMBER" ->
            Access(false, "You are a team member in BASTION: only a team lead can change the table.")
        status == 0 ->
            Access(false, "BASTION named a role EXCHECK does not know, so the table cannot be changed here. Update EXCHECK.")
        // Status 3 is tested only after every status 0 case. Any other status, null included,
        // falls to the else reason.
        status == 3 ->
            Access(false, "EXCHECK may not ask BASTION who you are, so the table cannot be changed here. " +
                "To allow it: BASTION, Tools, hold EXCHECK's card, Module details.")
        else ->
            Access(false, "BASTION has not said who you are yet, so the table cannot be changed for now.")
    }

    /** The human reason [access] refuses a write. */
    fun readOnlyRefusal(access: Access): Refusal =
        Refusal(Refusal.Code.READ_ONLY, access.reason ?: "The table cannot be changed here.")
}
