package mess.desktop.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mess.client.ChatStore

/** Saves the row's message to favorites through [store], ignoring failures. */
internal class SaveToFavoritesAction(
    private val scope: CoroutineScope,
    private val store: ChatStore,
    private val row: Row,
) : () -> Unit {
    /**
     * Returns before saving finishes; a failed save or a non-MessageItem row is silently dropped.
     */
    override fun invoke() { scope.launch { runCatching { store.saveToFavorites((row as MessageItem).message) } } }
}
