/*
 * Turns a list index into the content type of that item, which may be null.
 */
package com.brareto.lab.ui.manage

private class ItemContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
