package com.quamevio.bastion.module.excheck

/**
 * What recovery needs, built on the panel's side.
 */
class Recovery(
    val chooseFile: (() -> Unit)?,
    val openOwnApp: (() -> Unit)?,
    val route: HostRoute?,
)
