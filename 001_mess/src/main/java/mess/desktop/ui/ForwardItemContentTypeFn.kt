package mess.desktop.ui

/** Maps a forward-picker row index to the content type of the chat at that index. */
private class ForwardItemContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
