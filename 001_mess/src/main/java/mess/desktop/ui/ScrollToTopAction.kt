package mess.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/** Animated scroll of the message list to the top. */
private class ScrollToTopAction(private val listState: LazyListState) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scroll animation ends or the calling coroutine is cancelled; scope is not
     * used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
