/*
 * Turns a list index into the key of the item at that index.
 */
package com.brareto.lab.ui.manage

private class ItemKeyLambda(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
