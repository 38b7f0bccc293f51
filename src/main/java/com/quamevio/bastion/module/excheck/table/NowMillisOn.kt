/*
 * A second epoch-millisecond clock, also read from System.currentTimeMillis.
 */
package com.quamevio.bastion.module.excheck.table

internal val NowMillisOn: () -> Long = System::currentTimeMillis
