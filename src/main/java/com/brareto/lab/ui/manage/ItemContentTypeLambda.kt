/*
 * Turns a list index into the content type of that item, which may be null; an out-of-range
 * index throws.
 */
package com.brareto.lab.ui.manage

// Maps an item index to the content type of the item at that index.
internal class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
