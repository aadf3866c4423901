package mess.desktop.ui

import mess.shared.ChatDto

/** Picks [target] as the forward destination by passing its id to [onPick]. */
internal class PickAction(private val onPick: (Long) -> Unit, private val target: ChatDto) : () -> Unit {
    /**
     * The id is read from target each time this runs.
     */
    override fun invoke() { onPick(target.id) }
}
