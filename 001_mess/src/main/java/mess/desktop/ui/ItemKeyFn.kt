package mess.desktop.ui

/** Maps a message row index to the key of the row at that index. */
private class ItemKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must return a different value for each row.
     */
    override fun invoke(index: Int) = key(items[index])
}
