/*
 * Exposes the table, its releases, links and log as cold flows for the UI. Each flow opens its
 * source inside the flow builder, so opening runs when the flow is collected, on the IO
 * dispatcher. A failure in opening or observing becomes a single fallback emission, after which
 * the flow completes. The generation counter is Compose state, and reopen is the only thing that
 * changes it.
 */
package com.quamevio.bastion.module.excheck.data

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.ReleaseView
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/** Streams over the table, its releases, links and log that never fail: each one falls back
 *  to an empty or unavailable value when its source cannot be read, and runs on the IO dispatcher. */
object TableAccess {
    private const val TAG = "TableAccess"

    /** Advanced by [reopen], and only by it. */
    var generation by mutableIntStateOf(0)
        /**
         * The counter can be read anywhere but written only here; because it is snapshot state,
         * composables that read it recompose whenever reopen advances it.
         */
        private set

    /** Advances [generation]; nothing else does. */
    fun reopen() {
        generation++
    }

    /** The table of the editor [TableEditor.get] opens for this context. */
    fun view(context: Context): Flow<TableView> = view { TableEditor.get(context) }

    /** The table of the given slot. */
    fun viewOf(context: Context, slot: Slot): Flow<TableView> = view { TableEditor.of(context, slot) }

    /** The releases; a default view when they cannot be read. */
    fun releases(context: Context): Flow<ReleaseView> =
        flow { emitAll(Releases.get(context).observe()) }
            .catch { emit(ReleaseView()) }
            .flowOn(Dispatchers.IO)

    /** The links, grouped by key; an empty map when they cannot be read. */
    fun links(context: Context): Flow<Map<String, List<LinkRef>>> =
        flow { emitAll(TableEditor.get(context).observeLinks()) }
            .catch { emit(emptyMap()) }
            .flowOn(Dispatchers.IO)

    /** The table's log; [LogView.Unavailable] when it cannot be opened. */
    fun log(context: Context): Flow<LogView> =
        flow<LogView> {
            // The editor is obtained inside the builder, so an exception from TableEditor.get also
            // reaches the catch below instead of escaping when log is called.
            emitAll(TableEditor.get(context).observeLog().map { LogView.Shown(it) })
        }.catch { error ->
            Log.w(TAG, "the log cannot be opened: ${error.javaClass.simpleName}")
            // After this fallback the flow ends and sends no more updates; a new collection
            // retries the open.
            emit(LogView.Unavailable)
        }.flowOn(Dispatchers.IO)

    /**
     * The open function runs once for each collection, so every collector gets its own editor, and
     * only upstream failures reach the catch below.
     */
    fun view(open: () -> TableEditor): Flow<TableView> =
        flow<TableView> {
            emitAll(open().observe().map { TableView.Shown(it) })
        }.catch { error ->
            Log.w(TAG, "the table cannot be opened: ${error.javaClass.simpleName}")
            // Only the exception class name is logged, never its message.
            emit(TableView.Unavailable)
        }.flowOn(Dispatchers.IO)
}
