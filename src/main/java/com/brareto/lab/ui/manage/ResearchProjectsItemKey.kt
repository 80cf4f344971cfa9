/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.brareto.lab.ui.manage

internal class ResearchProjectsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
