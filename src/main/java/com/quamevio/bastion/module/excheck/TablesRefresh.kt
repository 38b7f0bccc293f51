/*
 * Asks Tables to refresh, using the given context.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import com.quamevio.bastion.module.excheck.table.Tables

fun refreshTables(app: Context) {
    Tables.refresh(app)
}
