package mess.desktop.ui

/** Maps a message row index to the content type of the row at that index. */
private class ItemContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
