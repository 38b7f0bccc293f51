package com.quamevio.bastion.module.excheck

/**
 * "Import from file": opens the file picker of [receiver].
 */
internal class OpenFilePicker(private val receiver: FilePickers) : () -> Unit { override fun invoke() = receiver.open() }
