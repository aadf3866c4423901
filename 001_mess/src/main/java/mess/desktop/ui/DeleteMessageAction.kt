/*
 * Callback that launches a coroutine in scope to delete the row's message.
 */
package mess.desktop.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore

/** Deletes the row's message through [store], ignoring failures. */
internal class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val row: Row,
) : () -> Unit {
    /**
     * The cast sits inside runCatching, so a non-MessageItem row is silently skipped too.
     */
    override fun invoke() { scope.launch { runCatching { store.delete((row as MessageItem).message) } } }
}
