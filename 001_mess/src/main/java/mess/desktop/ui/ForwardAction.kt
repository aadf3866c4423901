package mess.desktop.ui

import androidx.compose.runtime.MutableState
import mess.shared.MessageDto

/** Marks the row's message for forwarding. */
internal class ForwardAction(
    private val row: Row,
    private val forwarding: MutableState<List<MessageDto>?>,
) : () -> Unit {
    /**
     * Replaces any earlier forwarding list with a one-element list of this message.
     */
    override fun invoke() { forwarding.value = listOf((row as MessageItem).message) }
}
