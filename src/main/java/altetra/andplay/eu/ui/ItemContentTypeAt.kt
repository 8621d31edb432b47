package altetra.andplay.eu.ui

/** Supplies the content type used to recycle an item's slot. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's composed slots.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
