/*
 * Immutable record of one tile's key, texts, icon, accent and background colours, plus an optional
 * badge.
 */
package com.brareto.lab.ui.manage

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ManageTile(
    val key: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val accent: Color,
    val bg: Color,
    val badge: String? = null
)
