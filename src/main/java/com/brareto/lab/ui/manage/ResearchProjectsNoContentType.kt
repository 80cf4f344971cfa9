/*
 * Maps any item to null, so every item shares one content type.
 */
package com.brareto.lab.ui.manage

internal object ResearchProjectsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
