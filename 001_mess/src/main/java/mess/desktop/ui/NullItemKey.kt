package mess.desktop.ui

/** Default content type for message rows: none. */
private object NullItemKey : (Any?)->Any? {
    /**
     * Every row gets the same content type, null.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
