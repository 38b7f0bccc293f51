package com.quamevio.bastion.module.excheck

/**
 * "Import from file": opens the file picker of [receiver].
 */
private class OpenFilePicker(private val receiver: FilePickers) : () -> Unit { override fun invoke() = receiver.open() }
