/*
 * Maps an index to its item's key through items, so the index must be valid.
 */
package mess.desktop.ui

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
