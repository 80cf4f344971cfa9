/*
 * Holds one equipment stock entry parsed by Gson; quantity is a Double so fractional amounts
 * parse, and low stock arrives as a flag.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class EquipmentItemDto(
    val id: Int = 0,
    val name: String = "",
    val sku: String = "",
    val category: String = "",
    @SerializedName("category_label") val categoryLabel: String = "",
    val quantity: Double = 0.0,
    val unit: String = "",
    val location: String = "",
    @SerializedName("is_low_stock") val isLowStock: Boolean = false,
)
