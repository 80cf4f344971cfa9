/*
 * Adapts a per-item content-type function to lookup by index, reading the item by position; an
 * out-of-range index throws.
 */
package com.brareto.lab.ui.manage

// Maps an item index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
