/*
 * Adapts a per-item key function to lookup by index; an index outside the list throws.
 */
package com.brareto.lab.ui.manage

// Maps an item index to the key of the item at that index.
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key.invoke(items[it])
    }
}
