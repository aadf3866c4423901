package mess.desktop.ui

/** Maps a forward-picker row index to the key of the chat at that index. */
private class ForwardItemKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must return a different value for each chat.
     */
    override fun invoke(index: Int) = key(items[index])
}
