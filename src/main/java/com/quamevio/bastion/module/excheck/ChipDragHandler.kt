/*
 * Lets a chip be dragged sideways after a long press, and records which entry is moving and by how
 * much. While a drag is active, dragged holds the entry id and dragX the summed horizontal offset.
 * On every move, settle is called with slots and gap.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.quamevio.bastion.module.excheck.message.Entry

class ChipDragHandler(
    private val entry: Entry,
    private val dragged: MutableState<Long?>,
    private val dragX: MutableFloatState,
    private val slots: SnapshotStateMap<Long, Pair<Float, Float>>,
    private val gap: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // dragX restarts at zero on each start, so moves of 12 and then -5 leave it at 7. Each
        // change is consumed so other handlers ignore it. Both end and cancel reset dragged to
        // null, so no chip stays marked after the gesture stops.
        detectDragGesturesAfterLongPress(
            onDragStart = { _ ->
                dragged.value = entry.id
                dragX.floatValue = 0f
            },
            onDrag = { change, amount ->
                change.consume()
                dragX.floatValue = dragX.floatValue + amount.x
                settle(slots, gap, dragX, entry.id)
            },
            onDragEnd = { dragged.value = null },
            onDragCancel = { dragged.value = null },
        )
    }
}
