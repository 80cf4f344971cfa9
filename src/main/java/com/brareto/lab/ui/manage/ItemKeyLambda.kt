/*
 * Turns a list index into the key of the item at that index; an index outside the list throws.
 */
package com.brareto.lab.ui.manage

// Maps an item index to the key of the item at that index.
internal class ItemKeyLambda(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
