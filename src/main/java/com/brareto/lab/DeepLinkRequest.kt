/*
 * Optional navigation target: a tab, an experiment, or a conversation with its title, where null
 * means not given.
 */
package com.brareto.lab

internal data class DeepLinkRequest(
    val targetTab: Int? = null,
    val experimentId: Int? = null,
    val conversationId: Int? = null,
    val conversationTitle: String? = null
)
