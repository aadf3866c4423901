package mess.desktop.ui

import androidx.compose.runtime.MutableState
import mess.shared.MessageDto

/** Sets the row's message as the reply target and stops editing. */
internal class ReplyAction(
    private val row: Row,
    private val replyTo: MutableState<MessageDto?>,
    private val editing: MutableState<MessageDto?>,
) : () -> Unit {
    /**
     * Reply and edit are exclusive; a failed cast throws before either state changes.
     */
    override fun invoke() { replyTo.value = (row as MessageItem).message; editing.value = null }
}
