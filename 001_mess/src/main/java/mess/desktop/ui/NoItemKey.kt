package mess.desktop.ui

/** Valor padrão por item da lista: sempre `null`. */
private object NoItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item shares one null result.
     */
    override fun invoke(it: Any?): Nothing? = null

}
