/*
 * Declares the only two picker operations: save by name with a json flag, and open.
 */
package com.quamevio.bastion.module.excheck

/** Opens and saves documents through file pickers. */
internal interface FilePickers {
    fun save(name: String, json: Boolean)
    fun open()
}
