/*
 * Turns a per-item content-type lambda into a per-index lambda over items.
 */
package mess.desktop.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
