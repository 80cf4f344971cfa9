/*
 * Content-type function that returns null for every item it is given.
 */
package com.brareto.lab.ui.manage

// Default content type for lazy list items: no type.
object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
