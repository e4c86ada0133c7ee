package top.cydatec.android.client.ui.screen

/**
 * Default content type for list rows.
 */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returns no content type for any item.
     *
     * @param item list item.
     * @return always null.
     */
    override fun invoke(item: Any?): Any? = null
}
