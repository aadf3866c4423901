/*
 * Callback that puts the row's message into editing.
 */
package mess.desktop.ui

import androidx.compose.runtime.MutableState
import mess.shared.MessageDto

/** Starts editing the row's message. */
internal class EditMessageAction(
    private val row: Row,
    private val editing: MutableState<MessageDto?>,
) : () -> Unit {
    /**
     * A row that isn't a MessageItem throws here on the caller.
     */
    override fun invoke() { editing.value = (row as MessageItem).message }
}
