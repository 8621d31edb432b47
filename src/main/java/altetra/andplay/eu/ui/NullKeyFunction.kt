package altetra.andplay.eu.ui

/** The fallback when an item has no explicit key. */
internal object NullKeyFunction : (Any?) -> Any? {
    /**
     * Every item maps to null, so no item gets a distinct key.
     */
    override fun invoke(item: Any?): Any? = null
}
