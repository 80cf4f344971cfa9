/*
 * A function object that ignores its argument and always returns null.
 */
package com.brareto.lab.ui.manage

internal object NullContentType : (Any) -> Nothing? {
  override fun invoke(it: Any): Nothing? = null
}
