/*
 * Callback that adds or removes the row's message id.
 */
package mess.desktop.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Toggles the row's message id in [selected]. */
internal class ToggleSelectionAction(
    private val selected: SnapshotStateList<Long>,
    private val row: Row,
) : () -> Unit {
    override fun invoke() {
        // The check comes first, so this action never adds a duplicate id; the earlier cast lets
        // row be read as MessageItem afterwards.
        if (selected.contains((row as MessageItem).message.id)) selected.remove(row.message.id) else selected.add(row.message.id)
    }
}
