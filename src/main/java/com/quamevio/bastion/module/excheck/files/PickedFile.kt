/*
 * Reads a file chosen through a content URI into a PickedFile holding its display name and either
 * its UTF-8 text or a reason it was refused. The name lookup and the byte read each sit in their
 * own runCatching, so a failed name lookup leaves name null without refusing the file.
 */
package com.quamevio.bastion.module.excheck.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream

/**
 * One file the phone let you choose: what it is called, what is in it,
 * or, when it could not be read, why it could not.
 */
class PickedFile(
    val name: String?,
    val text: String?,
    val problem: String?,
) {
    companion object {
        /**
         * Read one chosen file. Nothing bigger than a table file could be
         * one, so the read stops just past 1 MB.
         */
        fun read(context: Context, uri: Uri): PickedFile {
            val resolver = context.applicationContext.contentResolver
            val name = runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        if (!cursor.moveToFirst()) return@use null
                        cursor.getString(0)
                    }
            }.getOrNull()
            val bytes = runCatching {
                resolver.openInputStream(uri)?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    var total = 0
                    while (true) {
                        if (total > TableFiles.MAX_BYTES) break
                        // Each read asks for at most 1_000_001 minus total bytes, so total stops
                        // at 1_000_001 for an oversized file; with total at 999_990 the request is
                        // 11 bytes.
                        val read = input.read(
                            buffer, 0, minOf(buffer.size, TableFiles.MAX_BYTES + 1 - total),
                        )
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        total += read
                    }
                    out.toByteArray()
                }
            }.getOrNull()

            return when {
                // Bytes are null when openInputStream returns null or any read throws.
                bytes == null -> PickedFile(name, null, "The file could not be read.")
                // Reading one byte past the limit is what separates a file of exactly 1_000_000
                // bytes from a larger one.
                bytes.size > TableFiles.MAX_BYTES -> PickedFile(
                    name, null, "The file is larger than a table file can be (1 MB).",
                )
                else -> PickedFile(name, String(bytes, Charsets.UTF_8), null)
            }
        }
    }
}
