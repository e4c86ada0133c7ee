package top.cydatec.android.client.ui.overlay

// Content type lookup that yields null for every item.
private class ItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives them all the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
