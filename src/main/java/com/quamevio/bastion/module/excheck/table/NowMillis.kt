/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package com.quamevio.bastion.module.excheck.table

internal val NowMillis: () -> Long = System::currentTimeMillis
