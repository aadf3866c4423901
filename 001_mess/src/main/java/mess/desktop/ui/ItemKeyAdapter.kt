/*
 * Turns a per-item key function into a lookup by list index.
 */
package mess.desktop.ui

private class ItemKeyAdapter(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
