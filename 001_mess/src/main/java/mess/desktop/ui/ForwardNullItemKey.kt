package mess.desktop.ui

/** Default content type for forward-picker rows: none. */
private object ForwardNullItemKey : (Any?)->Any? {
    /**
     * Every chat row gets the same content type, null.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
