package mess.desktop.ui

/** Item function that always returns null. */
private object NullKeyFunction : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
